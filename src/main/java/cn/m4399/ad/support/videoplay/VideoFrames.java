/*
 * Reads frames and metadata with a new MediaMetadataRetriever on each call. Each method sets the
 * source, reads, and releases the retriever in finally. Any exception becomes a null result,
 * including a metadata value that is missing or not a number.
 */
package cn.m4399.ad.support.videoplay;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Frames and metadata of a video file or http(s) URL; null when they cannot be read.
 */
public class VideoFrames {

    public static Bitmap getFirstFrame(String url) {
        return frameAt(url, false);
    }

    /**
     * The frame at the video's duration (the nearest key frame).
     */
    public static Bitmap getLastFrame(String url) {
        return frameAt(url, true);
    }

    private static Bitmap frameAt(String url, boolean last) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, url);
            // Duration metadata is in milliseconds and getFrameAtTime takes microseconds, so 5000
            // ms becomes 5,000,000 µs; the first frame asks for time 0.
            long timeUs = last ? 1000L * metadata(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION) : 0;
            // OPTION_CLOSEST_SYNC returns the sync frame nearest the time, not the exact frame at
            // it.
            return retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    /**
     * {duration ms, width, height}, or null.
     */
    static Integer[] readMeta(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, url);
            // If any of the three keys is missing, parseInt throws and the whole result is null
            // rather than a partial array.
            return new Integer[]{
                    metadata(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION),
                    metadata(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
                    metadata(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)};
        } catch (Exception e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    private static void setSource(MediaMetadataRetriever retriever, String url) {
        // Any string starting with "http", so https too, goes through the network overload with no
        // extra headers; everything else is taken as a local path.
        if (url.startsWith("http")) {
            retriever.setDataSource(url, new HashMap<String, String>());
        } else {
            retriever.setDataSource(url);
        }
    }

    private static int metadata(MediaMetadataRetriever retriever, int key) {
        // parseInt throws NumberFormatException on null or non-numeric text, which the callers
        // catch and turn into null.
        return Integer.parseInt(retriever.extractMetadata(key));
    }

    private static void release(MediaMetadataRetriever retriever) {
        // Release runs in finally after both success and failure, so an error here must not
        // replace the result or exception already on its way out.
        try {
            retriever.release();
        } catch (Exception ignored) {
            // Nothing is left to free.
        }
    }
}
