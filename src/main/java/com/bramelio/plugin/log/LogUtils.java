/*
 * Thin wrapper over android.util.Log that uses the fixed tag bramelio. Messages go through
 * String.valueOf, so null logs as "null".
 */
package com.bramelio.plugin.log;

import android.util.Log;

/**
 * 日志工具
 */
public final class LogUtils {

    private static final String TAG = "bramelio";

    private LogUtils() {
    }

    public static void d(Object msg) {
        d(TAG, msg);
    }

    public static void d(String tag, Object msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(Object msg) {
        i(TAG, msg);
    }

    public static void i(String tag, Object msg) {
        Log.i(tag, String.valueOf(msg));
    }

    /**
     * Logs only String.valueOf(msg), so an exception passed here shows its toString without a
     * stack trace.
     */
    public static void e(Object msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
