/*
 * Gateway function codes. ServiceTask sends getCode as the funcode query parameter, and
 * IPPackDataManager puts it in the funcode field of each request body.
 */
package com.bramelio.plugin.conf.code;

/**
 * 网关功能码
 */
public enum FUNCODE_CODE {
    ORDER_INIT("B001"),
    VOUCHER_GET("B002"),
    QUERY_TRADE_RESULT("MQ001"),
    SK001("SK001"),
    QUERY_SK001_RESULT("SK003");

    private final String code;

    FUNCODE_CODE(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
