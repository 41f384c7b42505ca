package cn.m4399.ad.support.videoplay;

import android.os.AsyncTask;

/**
 * Reads {duration ms, width, height} of the video at the given URL in the background; the result
 * is null when the video cannot be read.
 */
public class VideoMetaTask extends AsyncTask<String, Void, Integer[]> {

    @Override
    protected Integer[] doInBackground(String... urls) {
        // Only the first URL is read. The result reaches onPostExecute on the main thread.
        return VideoFrames.readMeta(urls[0]);
    }
}
