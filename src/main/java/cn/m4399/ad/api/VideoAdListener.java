package cn.m4399.ad.api;

/**
 * The callbacks of a video ad; only {@link #onAdError(String)} must be written by the caller.
 */
public abstract class VideoAdListener implements AdListener {

    @Override
    public void onAdImpressed() {
    }

    @Override
    public void onAdClicked() {
    }

    @Override
    public void onAdDismissed() {
    }

    @Override
    public void onAdHided(boolean canceledByClose) {
    }

    /**
     * These video hooks go beyond AdListener. Each is empty, so override only those needed.
     */
    public void onVideoPlayerCreated() {
    }

    public void onVideoPlayStart() {
    }

    public void onVideoPlayCompleted() {
    }
}
