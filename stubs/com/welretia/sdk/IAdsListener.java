// Stand-in for the host SDK's rewarded video listener, which the game implements.
package com.welretia.sdk;

public interface IAdsListener {

    void onAdsLoaded();

    void onAdsComplete();
}
