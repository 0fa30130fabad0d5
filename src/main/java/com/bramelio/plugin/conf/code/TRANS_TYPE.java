/*
 * Payment channel codes. getCode is compared with the order's payChannelType string, so "1" picks
 * Alipay and "2" picks WeChat.
 */
package com.bramelio.plugin.conf.code;

/**
 * 支付渠道类型(payChannelType)
 */
public enum TRANS_TYPE {
    ALIPAY("1"),
    WECHAT_WAPORBANK_PAY("2"),
    UPMP("3"),
    QQ_PAY("4"),
    BAIDU_PAY("5");

    private final String code;

    TRANS_TYPE(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
