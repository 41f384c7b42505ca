// Stand-in for the 4399 ad-union interstitial: loads when built, show() reports it closed. No real ad.
package com.mob4399.adunion;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.mob4399.adunion.listener.OnAuInterstitialAdListener;

public class AdUnionInterstitial {

    private final OnAuInterstitialAdListener listener;
    private boolean loaded;

    public AdUnionInterstitial(Activity activity, final String posId, OnAuInterstitialAdListener listener) {
        this.listener = listener;
        AdUnionSDK.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(posId)) {
                    AdUnionInterstitial.this.listener.onInterstitialLoadFailed("empty pos id");
                } else {
                    loaded = true;
                    AdUnionInterstitial.this.listener.onInterstitialLoaded();
                }
            }
        });
    }

    public void show() {
        if (!loaded) {
            Log.w(AdUnionSDK.TAG, "interstitial not loaded");
            return;
        }
        loaded = false;
        listener.onInterstitialClosed();
    }
}
