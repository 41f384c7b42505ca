/*
 * Groups the public enums and content types of native ads: the kind of click action an ad carries,
 * the kind of material it holds, and Video as the content a video material turns into.
 */
package cn.m4399.ad.api;

import cn.m4399.ad.ad4399.natives.AbsNativeAd;

public class MobileAds {

    public static class Native {

        public enum ActionType {
            WebPage, DeepLink, Download, MiniGame
        }

        public enum MaterialType {
            Video
        }

        /**
         * The content of a video material: its address, size in pixels and length in ms.
         */
        public static class Video implements AbsNativeAd.NativeContent {
            public final String url;
            public final int width;
            public final int height;
            public final int duration;

            public Video(String url, int width, int height, int duration) {
                this.url = url;
                this.width = width;
                this.height = height;
                this.duration = duration;
            }
        }
    }
}
