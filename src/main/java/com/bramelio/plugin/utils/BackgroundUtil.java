/*
 * Two foreground checks for a package, both made through ActivityManager. One looks at the top
 * activity of the topmost task; the other scans the running processes for a foreground one.
 */
package com.bramelio.plugin.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * 判断某个应用是否在前台
 */
public final class BackgroundUtil {

    private BackgroundUtil() {
    }

    /**
     * 栈顶任务是否属于该包
     */
    public static boolean getRunningTask(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for the top task only. Since Android 5.0 this call returns just the caller's own
        // tasks, so another app's package is not seen here.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
                && packageName.equals(tasks.get(0).topActivity.getPackageName());
    }

    /**
     * 该包的进程是否在前台
     */
    public static boolean getRunningAppProcesses(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // The process name must equal the package name exactly, so a process named with a
                // suffix, such as pkg:remote, does not count.
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && packageName.equals(info.processName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
