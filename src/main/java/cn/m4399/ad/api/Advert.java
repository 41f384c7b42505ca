package cn.m4399.ad.api;

import android.app.Activity;

/**
 * A loaded ad, ready to be shown.
 */
public interface Advert {

    /**
     * The activity hosts the shown ad; listener hears its lifecycle.
     */
    void show(Activity activity, AdListener listener);

    void dismiss();
}
