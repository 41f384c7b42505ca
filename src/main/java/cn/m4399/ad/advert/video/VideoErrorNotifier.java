package cn.m4399.ad.advert.video;

import android.app.Activity;

import cn.m4399.ad.api.AdListener;
import cn.m4399.ad.support.AdContextHolder;
import cn.m4399.ad.support.AdLogger;

/**
 * Tells the caller's listener of an error that stops a video ad.
 */
class VideoErrorNotifier {

    static void notifyError(AdListener listener, int message) {
        notifyError(null, listener, message);
    }

    /**
     * @param activity reads the message where the SDK holds no context yet (not initialised)
     */
    static void notifyError(Activity activity, AdListener listener, int message) {
        // message is a string resource id. Without an activity, AdContextHolder must already be
        // initialised.
        String text = (activity != null ? activity : AdContextHolder.getContext()).getString(message);
        AdLogger.warn("Video ad error: %s", text);
        if (listener != null) {
            // A null listener is skipped; the error is still logged.
            listener.onAdError(text);
        }
    }
}
