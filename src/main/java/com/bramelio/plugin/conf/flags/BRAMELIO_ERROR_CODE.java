/*
 * Plugin error codes with their messages. Callers pass name() as the error code and getErrorMsg as
 * the text, so PE002 yields "PE002" plus its network-failure message.
 */
package com.bramelio.plugin.conf.flags;

/**
 * 插件错误码，name()即错误码
 */
public enum BRAMELIO_ERROR_CODE {
    PE002("网络连接失败或超时"),
    PE004("支付失败"),
    PE005("支付凭证解析失败"),
    PE006("百度钱包支付失败"),
    PE007("支付客户端未安装"),
    PE010("支付结果未知"),
    PE011("支付凭证缺少微信AppId"),
    PE015("小程序支付失败");

    private final String errorMsg;

    BRAMELIO_ERROR_CODE(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
