/*
 * Logs the lifecycle events of one chosen Activity. It registers as application-wide callbacks and
 * filters events by identity. Create it with of, then call register with the page to watch. Events
 * from other pages are ignored, and the watched page's destroyed event unregisters the helper and
 * drops its reference.
 */
package com.bramelio.plugin.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.bramelio.plugin.log.LogUtils;

/**
 * 跟踪一个插件页面的生命周期(PluginConfig.activityHelperEnabled打开时)，页面销毁后自动注销
 */
public final class ActivityHelper implements Application.ActivityLifecycleCallbacks {

    private final Application application;
    private Activity activity;

    private ActivityHelper(Application application) {
        this.application = application;
    }

    /**
     * of only takes the Application from the given page; register decides which page is tracked.
     */
    public static ActivityHelper of(Activity activity) {
        return new ActivityHelper(activity.getApplication());
    }

    public void register(Activity activity) {
        this.activity = activity;
        // The callbacks belong to the Application, so they stay registered after the page goes
        // away until onActivityDestroyed removes them.
        application.registerActivityLifecycleCallbacks(this);
    }

    private void log(Activity a, String event) {
        // Compares by reference, so only the registered instance is logged, not other instances of
        // the same class.
        if (a == activity) {
            LogUtils.d(a.getClass().getSimpleName() + " " + event);
        }
    }

    @Override
    public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        log(a, "created");
    }

    @Override
    public void onActivityStarted(Activity a) {
        log(a, "started");
    }

    @Override
    public void onActivityResumed(Activity a) {
        log(a, "resumed");
    }

    @Override
    public void onActivityPaused(Activity a) {
        log(a, "paused");
    }

    @Override
    public void onActivityStopped(Activity a) {
        log(a, "stopped");
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        log(a, "destroyed");
        if (a == activity) {
            application.unregisterActivityLifecycleCallbacks(this);
            activity = null;
        }
    }
}
