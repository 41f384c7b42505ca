package cn.m4399.ad.advert.callback;

import android.os.Bundle;

/**
 * Receives the events of an ad action (21 download started, 22 completed, 23 failed).
 */
public interface AdActionCallback {

    /**
     * AdMaterial reads every key of extras, so it must not be null there.
     */
    void onEvent(int code, Bundle extras);
}
