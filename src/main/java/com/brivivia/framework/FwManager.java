/*
 * Keeps the application context of whatever Context init receives, so holding it does not keep an
 * Activity alive. getContext returns null until init has run.
 */
package com.brivivia.framework;

import android.content.Context;

/**
 * Holds the application context, set once when the app starts.
 */
public class FwManager {
    private static Context context;

    public static void init(Context context) {
        FwManager.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
