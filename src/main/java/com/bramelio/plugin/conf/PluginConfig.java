/*
 * Static settings that can be changed at run time. ServiceTask reads the gateway address and the
 * time-out on each request; the third field switches ActivityHelper page tracking on or off.
 */
package com.bramelio.plugin.conf;

/**
 * 插件配置
 */
public final class PluginConfig {

    /**
     * 是否由ActivityHelper跟踪插件页面，默认关闭
     */
    public static boolean activityHelperEnabled = false;

    /**
     * 支付网关地址
     */
    public static String gatewayUrl = "https://pay.bramelio.cn/gateway";

    /**
     * 网关连接及读取超时(毫秒)，超时即网络超时(PE002)
     */
    public static int netTimeOut = 30000;

    private PluginConfig() {
    }
}
