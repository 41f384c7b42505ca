package cn.m4399.ad.support.videoplay;

import android.media.MediaPlayer;

/**
 * A video player over MediaPlayer. It prepares on its own: load() starts preparing at once (for
 * the cache), start() plays as soon as it is prepared. pause(), resume() and release() are safe in
 * every state; nothing plays again after an error or release.
 */
public class MPlayer implements Playable, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private final MediaPlayer player = new MediaPlayer();
    private SurfaceDisplay display;
    private PlaybackListener listener;
    private MediaPlayer.OnErrorListener errorListener;
    /**
     * preparing blocks a second prepareAsync. playWhenReady remembers a start() that came before
     * onPrepared. closed is set by release() or an error and stops every later start.
     */
    private boolean sourceSet, preparing, prepared, playing, playWhenReady, closed;

    public MPlayer() {
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    /**
     * Any failure is wrapped. sourceSet then stays false, so prepare() does nothing.
     */
    public void setDataSource(String url) throws MPlayerException {
        try {
            player.setDataSource(url);
            sourceSet = true;
        } catch (Exception e) {
            throw new MPlayerException("Cannot play " + url + ": " + e.getMessage(), e);
        }
    }

    /**
     * Sets the source and starts preparing, so the player is ready when it is shown.
     */
    public void load(String url) throws MPlayerException {
        setDataSource(url);
        prepare();
    }

    public void setDisplay(SurfaceDisplay display) {
        // The old display is detached so it stops handing surfaces to this player.
        if (this.display != null) {
            this.display.detach();
        }
        this.display = display;
        display.attach(player);
    }

    public void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    public void setLooping(boolean looping) {
        player.setLooping(looping);
    }

    /**
     * Plays now when prepared, else prepares and plays when ready.
     */
    public void start() {
        // A second start while playing, or any start after close, does nothing, so onStarted fires
        // once per real start.
        if (playing || closed) {
            return;
        }
        playWhenReady = true;
        if (prepared) {
            player.start();
            playing = true;
            if (listener != null) listener.onStarted(this);
        } else {
            // onPrepared calls start() again because playWhenReady is now true.
            prepare();
        }
    }

    public void pause() {
        // This is cleared even when not playing, so a pending preparation does not start playback
        // later.
        playWhenReady = false;
        if (playing) {
            player.pause();
            playing = false;
            if (listener != null) listener.onPaused(this);
        }
    }

    public void resume() {
        start();
    }

    @Override
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * @return true after an error or release: the player plays nothing more
     */
    public boolean isClosed() {
        return closed;
    }

    public void release() {
        // closed is set first so that start() never touches the released MediaPlayer.
        closed = true;
        playing = false;
        if (display != null) {
            display.detach();
        }
        player.release();
    }

    private void prepare() {
        // Prepares at most once per player, and never without a source or after close.
        if (sourceSet && !preparing && !prepared && !closed) {
            preparing = true;
            player.prepareAsync();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        preparing = false;
        prepared = true;
        if (playWhenReady) {
            start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playing = false;
        if (listener != null) listener.onCompleted(this);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        closed = true;
        playing = false;
        preparing = false;
        // Returning false makes MediaPlayer call onCompletion, so the listener still hears
        // onCompleted.
        return errorListener != null && errorListener.onError(mp, what, extra);
    }
}
