package cn.m4399.ad.advert.video;

import android.content.Context;
import android.media.AudioManager;

import cn.m4399.ad.support.AdContextHolder;

/**
 * Mutes and unmutes the media volume while a video ad plays; it keeps the volume found at start.
 */
public class SoundController {

    private final AudioManager audioManager =
            (AudioManager) AdContextHolder.getContext().getSystemService(Context.AUDIO_SERVICE);
    /**
     * The volume is read once, when the controller is made. Later changes by the user are lost on
     * restore.
     */
    private final int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

    public void setMuted(boolean muted) {
        // Flags 0: the volume is changed without showing the system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, muted ? 0 : volume, 0);
    }

    public void restore() {
        setMuted(false);
    }
}
