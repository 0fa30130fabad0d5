/*
 * The id is static, so one value is shared by the whole process. setUserId stores whatever it
 * receives, null included.
 */
package com.brivivia.sdk.common.user;

/**
 * The signed-in user. The id is "" until a sign-in sets it.
 */
public class UserSession {
    private static String userId = "";

    public static String getUserId() {
        return userId;
    }

    public static void setUserId(String userId) {
        UserSession.userId = userId;
    }
}
