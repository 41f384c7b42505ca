package cn.m4399.ad.support;

import android.content.Context;
import android.content.res.Resources;

/**
 * Resolves the SDK's messages, colours and dimensions from the application context; before init
 * hands it over, from the application the process runs.
 */
public class ErrorMessages {

    public static String format(int resId, Object... args) {
        // args are formatted into the string, so their count and types must fit its placeholders.
        return getResources().getString(resId, args);
    }

    @SuppressWarnings("deprecation")
    public static int getColor(int resId) {
        return getResources().getColor(resId);
    }

    public static Resources getResources() {
        Context context = AdContextHolder.getContext();
        // The fallback lets messages be read before AdContextHolder.init runs.
        return (context != null ? context : currentApplication()).getResources();
    }

    // ActivityThread is not in the public SDK, so it is reached by reflection.
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            // Any reflection failure becomes an IllegalStateException; there is no further
            // fallback.
            throw new IllegalStateException(e);
        }
    }
}
