/*
 * Exposes a version tag string in a mutable public static field.
 */
package com.caldarex.messagesdk;

public class ZSDKVersion {
    public static String tag = "YSY_VERSION__2.4__NOISREV_YSY";
}
