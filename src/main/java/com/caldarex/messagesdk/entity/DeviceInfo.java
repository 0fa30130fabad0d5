/*
 * The fields are filled from Build at construction and have no setters, so every instance
 * describes the running device.
 */
package com.caldarex.messagesdk.entity;

import android.os.Build;

/**
 * The device part of a register request, filled from {@link Build} when made.
 */
public class DeviceInfo {
    private String brand = Build.BRAND;
    private String model = Build.MODEL;
    private String osVersion = Build.VERSION.RELEASE;
    private int sdkInt = Build.VERSION.SDK_INT;
}
