/*
 * Result handed to the merchant; respCode holds one of the CALLMHT_STATUS_CODE codes.
 */
package com.bramelio.plugin.manager.route.dto;

/**
 * 通知商户的交易结果
 */
public class ResponseParams {

    public String respCode;
    public String respMsg;
    public String errorCode;
}
