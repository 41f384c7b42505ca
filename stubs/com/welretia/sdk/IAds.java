// Stand-in for the host SDK's ad interface, which each ad plug-in implements.
package com.welretia.sdk;

public interface IAds {

    void bannerAd();

    void interstitialAd();

    void rewardedVideoAd(IAdsListener adsListener);
}
