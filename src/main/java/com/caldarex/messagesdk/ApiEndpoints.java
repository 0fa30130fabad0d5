/*
 * Holds the REST base address in a mutable public static field, which switchTestEnv does not
 * rewrite.
 */
package com.caldarex.messagesdk;

public final class ApiEndpoints {
    // REST 接口地址
    public static String restApiUrl = "https://api.yyx.cloudmsg.example/s/rest/api";
}
