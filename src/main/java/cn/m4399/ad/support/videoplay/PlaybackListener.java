package cn.m4399.ad.support.videoplay;

/**
 * Playback state of an {@link MPlayer}, told on the main thread. onStarted comes again after each
 * resume; onCompleted also follows an error the error listener left unhandled.
 */
public interface PlaybackListener {
    /**
     * Sent from start() each time playback actually begins or resumes.
     */
    void onStarted(Playable player);

    void onPaused(Playable player);

    void onCompleted(Playable player);
}
