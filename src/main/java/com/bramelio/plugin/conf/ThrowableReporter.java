/*
 * Writes any plugin throwable and its stack trace to the Android error log under the bramelio tag.
 */
package com.bramelio.plugin.conf;

import android.util.Log;

/**
 * 插件异常上报
 */
public final class ThrowableReporter {

    private ThrowableReporter() {
    }

    public static void report(Throwable e) {
        Log.e("bramelio", "插件异常", e);
    }
}
