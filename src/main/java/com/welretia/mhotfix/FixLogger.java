package com.welretia.mhotfix;

import android.util.Log;

/**
 * Hot-fix log: log() only when the host opens it (SDKParams "OpenFixLog"), error() always.
 */
final class FixLogger {

    private static final String TAG = "FixManager";
    private static volatile boolean enabled;

    private FixLogger() {
    }

    static void setEnabled(boolean enable) {
        enabled = enable;
    }

    static void log(String message) {
        if (enabled) {
            Log.i(TAG, message);
        }
    }

    static void error(String message) {
        Log.e(TAG, message);
    }
}
