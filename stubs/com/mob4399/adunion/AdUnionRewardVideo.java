// Stand-in for the 4399 ad-union rewarded video: loads when built, show() reports it shown, complete and closed.
package com.mob4399.adunion;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.mob4399.adunion.listener.OnAuRewardVideoAdListener;

public class AdUnionRewardVideo {

    private final OnAuRewardVideoAdListener listener;
    private boolean loaded;

    public AdUnionRewardVideo(Activity activity, final String posId, OnAuRewardVideoAdListener listener) {
        this.listener = listener;
        AdUnionSDK.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(posId)) {
                    AdUnionRewardVideo.this.listener.onVideoAdFailed("empty pos id");
                } else {
                    loaded = true;
                    AdUnionRewardVideo.this.listener.onVideoAdLoaded();
                }
            }
        });
    }

    public void show() {
        if (!loaded) {
            Log.w(AdUnionSDK.TAG, "video not loaded");
            return;
        }
        loaded = false;
        listener.onVideoAdShow();
        listener.onVideoAdComplete();
        listener.onVideoAdClosed();
    }
}
