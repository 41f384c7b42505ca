/*
 * Maps each channel name to the material class that reads its JSON and the video ad class that
 * plays it. A caller looks up the factory with fromChannel, then builds the material and the ad
 * from it.
 */
package cn.m4399.ad.advert;

import cn.m4399.ad.ad1way.video.VideoAdvert1Way;
import cn.m4399.ad.ad1way.video.VideoMaterial1Way;
import cn.m4399.ad.ad4399.video.VideoAdvert4399;
import cn.m4399.ad.ad4399.video.VideoMaterial4399;
import cn.m4399.ad.advert.material.AdMaterial;
import cn.m4399.ad.api.Advert;

import org.json.JSONObject;

/**
 * The ad channels: each reads its own material and makes its own video ad.
 */
public enum AdFactory {
    Ad4399("4399") {
        @Override
        public AdMaterial newMaterial(JSONObject json) {
            return new VideoMaterial4399(json);
        }

        @Override
        public Advert newVideoAd(AdMaterial material, AdArchetype archetype, boolean loadInstantly) {
            return new VideoAdvert4399(material, archetype, loadInstantly);
        }
    },
    OneWay("1way") {
        @Override
        public AdMaterial newMaterial(JSONObject json) {
            return new VideoMaterial1Way(json);
        }

        @Override
        public Advert newVideoAd(AdMaterial material, AdArchetype archetype, boolean loadInstantly) {
            return new VideoAdvert1Way(material, archetype, loadInstantly);
        }
    };

    /**
     * The name as the server writes it in a material's "channel", for example "1way".
     */
    public final String channel;

    AdFactory(String channel) {
        this.channel = channel;
    }

    /**
     * @return the channel named so, or null for an unknown one
     */
    public static AdFactory fromChannel(String channel) {
        // Compares names exactly, so "4399" finds Ad4399 while "1Way" or null find nothing.
        for (AdFactory factory : values()) {
            if (factory.channel.equals(channel)) {
                return factory;
            }
        }
        return null;
    }

    public abstract AdMaterial newMaterial(JSONObject json);

    public abstract Advert newVideoAd(AdMaterial material, AdArchetype archetype, boolean loadInstantly);
}
