/*
 * A thin wrapper over android.util.Log with one fixed tag, where every level builds its message
 * the same way before logging.
 */
package cn.m4399.ad.support;

import android.text.TextUtils;
import android.util.Log;

/**
 * The SDK's log, format strings with %s placeholders. An empty format logs the arguments alone.
 */
public class AdLogger {
    private static final String TAG = "m4399ad";

    public static void verbose(String format, Object... args) {
        Log.v(TAG, message(format, args));
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, message(format, args));
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, message(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, message(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, message(format, args));
    }

    private static String message(String format, Object[] args) {
        // With no arguments the format is logged as is, so a literal % in it is not read as a
        // placeholder.
        if (args.length == 0) {
            return format;
        }
        // E.g. ("", a, b) logs "a, b", while ("Event %s: %s", 21, x) logs "Event 21: x".
        return format.isEmpty() ? TextUtils.join(", ", args) : String.format(format, args);
    }
}
