/*
 * Works around the crash by clearing a page's fixed orientation. canFixOrientation tells whether
 * the page's theme is translucent or floating. fixOrientation then sets the page's ActivityInfo
 * orientation to unspecified through reflection.
 */
package com.bramelio.plugin.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;

import java.lang.reflect.Field;

/**
 * Android 8.0(API 26)上透明或浮动的Activity固定屏幕方向会崩溃
 * ("Only fullscreen opaque activities can request orientation")，此处把方向改为未指定。
 */
public final class OrientationFixUtils {

    private OrientationFixUtils() {
    }

    /**
     * 页面主题是否透明或浮动
     */
    public static boolean canFixOrientation(Activity activity) {
        TypedArray ta = activity.obtainStyledAttributes(
                new int[]{android.R.attr.windowIsTranslucent, android.R.attr.windowIsFloating});
        // Indexes 0 and 1 follow the order of the attribute array. A theme that sets neither
        // attribute counts as opaque.
        boolean translucent = ta.getBoolean(0, false) || ta.getBoolean(1, false);
        ta.recycle();
        return translucent;
    }

    /**
     * 须在super.onCreate之前调用
     * @return 是否修改成功
     */
    public static boolean fixOrientation(Activity activity) {
        try {
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ((ActivityInfo) field.get(activity)).screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            return true;
        } catch (Exception e) {
            // Any reflection failure, such as the field being absent, returns false instead of
            // throwing.
            return false;
        }
    }
}
