package cn.m4399.ad.advert.layout;

import cn.m4399.ad.advert.material.VideoMaterial;

/**
 * Sizes a video ad: its video surface (content) and its whole view (container), in pixels.
 */
public interface AdLayoutCalculator {

    LayoutSpec calculate(VideoMaterial material);

    /**
     * A plain holder; every field starts at 0 until calculate fills it.
     */
    class LayoutSpec {
        public int contentWidth;
        public int contentHeight;
        public int containerWidth;
        public int containerHeight;
    }
}
