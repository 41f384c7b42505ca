package cn.m4399.ad.support;

import android.view.LayoutInflater;

/**
 * Inflates the SDK's layouts from the application context, so no activity is needed.
 */
public class AdInflaterHolder {

    public static LayoutInflater inflater() {
        // Views inflated here get the application's theme, not an activity's.
        return LayoutInflater.from(AdContextHolder.getContext());
    }
}
