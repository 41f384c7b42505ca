/*
 * Shows a MediaPlayer's video on a SurfaceView through its holder. attach registers this as the
 * holder callback and sets the display at once if the surface is already valid; otherwise
 * surfaceCreated sets it later. surfaceDestroyed clears the display, and detach stops listening
 * and drops the player.
 */
package cn.m4399.ad.support.videoplay;

import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows a player's video on a SurfaceView, from whenever its surface exists.
 */
public class SurfaceDisplay implements SurfaceHolder.Callback {
    private final SurfaceHolder holder;
    private MediaPlayer player;

    public SurfaceDisplay(SurfaceView view) {
        holder = view.getHolder();
    }

    void attach(MediaPlayer player) {
        this.player = player;
        holder.addCallback(this);
        Surface surface = holder.getSurface();
        // With no valid surface yet, setting the display waits for surfaceCreated, so attach may
        // be called before the view is laid out.
        if (surface != null && surface.isValid()) {
            player.setDisplay(holder);
        }
    }

    void detach() {
        holder.removeCallback(this);
        // With the player dropped, any callback that still arrives finds null and leaves the
        // player untouched.
        player = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The player scales to the surface by itself.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the display stops the player from drawing to a surface that no longer exists; a
        // later surfaceCreated sets it again.
        if (player != null) {
            player.setDisplay(null);
        }
    }
}
