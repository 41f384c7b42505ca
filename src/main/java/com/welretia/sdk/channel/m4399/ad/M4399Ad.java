/*
 * Adapts IAds to the shared AdSDK singleton: building one initializes the ad SDK with the activity
 * and WelretiaSDK's parameters, and each ad method forwards to the matching show call.
 */
package com.welretia.sdk.channel.m4399.ad;

import android.app.Activity;

import com.welretia.sdk.WelretiaSDK;
import com.welretia.sdk.IAds;
import com.welretia.sdk.IAdsListener;

public class M4399Ad implements IAds {

    public M4399Ad(Activity activity) {
        AdSDK.getInstance().initSDK(activity, WelretiaSDK.getInstance().getSDKParams());
    }

    @Override
    public void bannerAd() {
        AdSDK.getInstance().showBanner();
    }

    @Override
    public void interstitialAd() {
        AdSDK.getInstance().showInterstitial();
    }

    @Override
    public void rewardedVideoAd(IAdsListener adsListener) {
        AdSDK.getInstance().showVideo(adsListener);
    }

}
