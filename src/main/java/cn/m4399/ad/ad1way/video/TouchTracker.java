package cn.m4399.ad.ad1way.video;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

/**
 * Reports a tap on an action view as a click (event 12) with where it was pressed and released
 * on the screen, the area it was in, and the video surface's size.
 */
class TouchTracker implements View.OnTouchListener {
    private final VideoMaterial1Way material;
    private final int area;
    private final SurfaceView surfaceView;
    private int downX;
    private int downY;

    TouchTracker(VideoMaterial1Way material, int area, SurfaceView surfaceView) {
        this.material = material;
        this.area = area;
        this.surfaceView = surfaceView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only down and up are handled. Move and cancel send nothing, and an up without an earlier
        // down reuses the last stored down position.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Raw coordinates are screen positions, not view positions.
            downX = (int) event.getRawX();
            downY = (int) event.getRawY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            Bundle props = new Bundle();
            props.putInt("area", area);
            props.putInt("downX", downX);
            props.putInt("downY", downY);
            props.putInt("upX", (int) event.getRawX());
            props.putInt("upY", (int) event.getRawY());
            // This is the surface's size at the moment of release, and it is 0 before layout.
            props.putInt("width", surfaceView.getWidth());
            props.putInt("height", surfaceView.getHeight());
            material.onAdEvent(12, props);
        }
        // The click listeners of the same views still run.
        return false;
    }
}
