/*
 * Uses the screen size given at construction, and each calculate call yields a full-screen
 * container with a letterboxed video surface.
 */
package cn.m4399.ad.advert.layout;

import android.graphics.Point;

import cn.m4399.ad.advert.material.VideoMaterial;

/**
 * Fills the screen with the ad and fits the video into it, keeping the video's aspect ratio.
 */
public class ScreenLayoutCalculator implements AdLayoutCalculator {

    private final Point screenSize;

    public ScreenLayoutCalculator(Point screenSize) {
        this.screenSize = screenSize;
    }

    @Override
    public LayoutSpec calculate(VideoMaterial material) {
        LayoutSpec spec = new LayoutSpec();
        spec.containerWidth = screenSize.x;
        spec.containerHeight = screenSize.y;
        // The smaller ratio keeps the whole video on screen; e.g. a 1080x1920 screen and a
        // 1280x720 video give min(0.84375, 2.67) = 0.84375, so the surface is 1080x608 (607.5
        // rounded).
        float scale = Math.min(1.0f * screenSize.x / material.getVideoWidth(),
                1.0f * screenSize.y / material.getVideoHeight());
        spec.contentWidth = Math.round(material.getVideoWidth() * scale);
        spec.contentHeight = Math.round(material.getVideoHeight() * scale);
        return spec;
    }
}
