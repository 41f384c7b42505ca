package cn.m4399.ad.support;

import android.content.res.Resources;

/**
 * Resolves the SDK's messages, colours and dimensions from the application context.
 */
public class ErrorMessages {

    public static String format(int resId, Object... args) {
        return getResources().getString(resId, args);
    }

    @SuppressWarnings("deprecation")
    public static int getColor(int resId) {
        return getResources().getColor(resId);
    }

    public static Resources getResources() {
        return AdContextHolder.getContext().getResources();
    }
}
