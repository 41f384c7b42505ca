// Stand-in for the host SDK that loads the ad plug-in: holds the host's settings and the ads-enabled flag.
package com.welretia.sdk;

public class WelretiaSDK {

    private static final WelretiaSDK INSTANCE = new WelretiaSDK();

    private final SDKParams sdkParams = new SDKParams();
    private volatile boolean adsEnabled;

    public static WelretiaSDK getInstance() {
        return INSTANCE;
    }

    public SDKParams getSDKParams() {
        return sdkParams;
    }

    public void setAdsEnabled(boolean adsEnabled) {
        this.adsEnabled = adsEnabled;
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }
}
