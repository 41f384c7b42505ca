package cn.m4399.ad.support.videoplay;

/**
 * What a {@link PlaybackListener} hears about: the player itself.
 */
public interface Playable {
    /**
     * True once MediaPlayer has reported the player prepared.
     */
    boolean isPrepared();
}
