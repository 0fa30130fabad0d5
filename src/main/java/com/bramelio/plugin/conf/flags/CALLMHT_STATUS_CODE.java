/*
 * Result codes reported to the merchant as respCode: "00" success, "01" failure, "02" cancel and
 * "03" unknown.
 */
package com.bramelio.plugin.conf.flags;

/**
 * 通知商户的交易结果码(respCode)
 */
public enum CALLMHT_STATUS_CODE {
    CALL_MHT_SUCCESS("00"),
    CALL_MHT_FAIL("01"),
    CALL_MHT_CANCEL("02"),
    CALL_MHT_UNKNOWN("03");

    private final String code;

    CALLMHT_STATUS_CODE(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
