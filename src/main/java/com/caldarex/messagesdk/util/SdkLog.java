/*
 * Two log levels behind a public switch: d is dropped unless debug is set, and w turns a null
 * message into "null".
 */
package com.caldarex.messagesdk.util;

import android.util.Log;

public class SdkLog {
    /**
     * Set by MessageSDK.setDebug; d writes only while it is on, w always.
     */
    public static boolean debug = false;

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }
}
