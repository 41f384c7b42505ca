package cn.m4399.ad.support.image;

import android.graphics.Bitmap;
import android.util.LruCache;

import cn.m4399.ad.support.network.RequestQueueHolder;

import com.android.volley.toolbox.ImageLoader;

/**
 * An image loader over the shared queue and a cache of its own; callers override
 * onGetImageSuccess to change a bitmap before it is cached and shown.
 */
public class BitmapLoadCallback extends ImageLoader {
    /**
     * One cache serves every instance, so a bitmap loaded through one loader is found by the next.
     */
    private static final ImageCache CACHE = newCache();

    public BitmapLoadCallback() {
        super(RequestQueueHolder.getQueue(), CACHE);
    }

    /**
     * A small in-memory cache of decoded bitmaps (4 MB), keyed by Volley's cache key.
     */
    public static ImageCache newCache() {
        // The limit is in bytes because sizeOf returns each bitmap's byte count. A 400×300
        // ARGB_8888 bitmap counts 480,000 bytes, so about eight of that size fit.
        final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        return new ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return bitmaps.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                bitmaps.put(url, bitmap);
            }
        };
    }
}
