/*
 * Null-tolerant string checks. isBlank treats null, "" and whitespace-only strings as blank.
 * isEquals treats two nulls as equal.
 */
package com.bramelio.plugin.utils;

/**
 * 字符串工具
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isEquals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }
}
