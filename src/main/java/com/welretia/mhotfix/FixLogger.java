/*
 * log() writes info only while enabled, which is false until setEnabled turns it on; error()
 * always writes. Both use the tag "FixManager".
 */
package com.welretia.mhotfix;

import android.util.Log;

/**
 * 热修复日志类：log()只在宿主打开日志时（SDKParams的OpenFixLog）输出，error()总是输出
 */
final class FixLogger {

    private static final String TAG = "FixManager";
    /**
     * volatile, so a flag set on one thread is seen by the threads that log.
     */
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
