package cn.m4399.ad.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class ContextChecker {

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AdContextHolder.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Only a connected network counts; one that is still connecting reports false.
        return info != null && info.isConnected();
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * True when some activity can handle the intent.
     */
    public static boolean canResolve(Intent intent) {
        // Flags 0: any matching activity counts, not only default ones. This goes through the
        // application context, so init must come first.
        return AdContextHolder.getContext().getPackageManager().resolveActivity(intent, 0) != null;
    }

    /**
     * A dialog needs an activity that is still running.
     */
    public static boolean canShowDialog(Context context) {
        return context instanceof Activity && isAlive((Activity) context);
    }

    /**
     * A package name read from an apk is invalid unless it is a dotted name of Java identifiers.
     */
    public static boolean isInvalidPackage(String packageName) {
        // At least two parts, each starting with a letter. "a.b1_c" passes; "app", "1a.b" and
        // "a-b.c" fail.
        return !packageName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
    }

    public static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing()
                && !(Build.VERSION.SDK_INT >= 17 && activity.isDestroyed());
    }
}
