package cn.m4399.ad.api;

import cn.m4399.ad.advert.material.AdPreloader;

/**
 * Loads one ad for a prototype: a preloaded one when it is ready, otherwise from the ad server.
 */
public class AdLoader {

    private Listener listener;
    private AdPrototype prototype;

    public AdLoader withListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public AdLoader withPrototype(AdPrototype prototype) {
        this.prototype = prototype;
        return this;
    }

    public void load() {
        // Set the listener and prototype before calling load; neither is checked here. Each call
        // starts a new load.
        new AdPreloader().loadAd(prototype, listener, false);
    }

    public interface Listener {

        void onAdLoaded(Advert ad);

        void onAdLoadFailed(String error);
    }
}
