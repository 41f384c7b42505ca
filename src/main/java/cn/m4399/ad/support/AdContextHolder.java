/*
 * A static holder shared across the SDK: getContext returns null until init runs, and the image
 * loader is made lazily on its first request.
 */
package cn.m4399.ad.support;

import android.content.Context;

import cn.m4399.ad.support.image.BitmapLoadCallback;
import cn.m4399.ad.support.network.RequestQueueHolder;

import com.android.volley.toolbox.ImageLoader;

/**
 * Holds the SDK's application context, set by AdManager.init, and the shared loader for plain images.
 */
public class AdContextHolder {
    private static Context context;
    private static ImageLoader imageLoader;

    public static void init(Context context) {
        // Storing the application context rather than the caller's context keeps no activity alive
        // for the life of the process.
        AdContextHolder.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(RequestQueueHolder.getQueue(), BitmapLoadCallback.newCache());
        }
        return imageLoader;
    }
}
