/*
 * Logs under one fixed tag, with d and v gated by setDebug; fi and fe instead take the caller's
 * tag and always write.
 */
package com.caldarex.msgchannel.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "VeMessageChannelClient";

    /**
     * Debug and verbose logs are written only while debug is on; the other levels always are.
     */
    private static boolean sDebug = false;

    public static void setDebug(boolean enable) {
        sDebug = enable;
    }

    public static void d(String msg) {
        if (sDebug) {
            Log.d(TAG, msg);
        }
    }

    public static void v(String msg) {
        if (sDebug) {
            Log.v(TAG, msg);
        }
    }

    public static void w(String msg) {
        // String.valueOf turns a null message into "null" here and in e, unlike in d, v, fi and
        // fe.
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void fi(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void fe(String tag, String msg) {
        Log.e(tag, msg);
    }
}
