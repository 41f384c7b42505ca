// Stand-in for the 4399 ad-union banner: loadAd() hands a placeholder view (solid colour, the word "Banner").
package com.mob4399.adunion;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.mob4399.adunion.listener.OnAuBannerAdListener;

public class AdUnionBanner {

    private final Activity activity;
    private final String posId;
    private final OnAuBannerAdListener listener;

    public AdUnionBanner(Activity activity, String posId, OnAuBannerAdListener listener) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAd() {
        AdUnionSDK.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(posId)) {
                    listener.onBannerFailed("empty pos id");
                    return;
                }
                TextView banner = new TextView(activity);
                banner.setText("Banner");
                banner.setTextColor(Color.WHITE);
                banner.setBackgroundColor(0xFF1565C0);
                banner.setGravity(Gravity.CENTER);
                banner.setPadding(48, 16, 48, 16);
                listener.onBannerLoaded(banner);
            }
        });
    }
}
