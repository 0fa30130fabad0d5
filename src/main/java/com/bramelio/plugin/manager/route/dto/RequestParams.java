/*
 * Merchant order fields. The class is Serializable so that it can travel as an Intent extra.
 */
package com.bramelio.plugin.manager.route.dto;

import java.io.Serializable;

/**
 * 商户请求参数，随REQUEST_PARAMS传入PayMethodActivity
 */
public class RequestParams implements Serializable {

    private static final long serialVersionUID = 1L;

    public String appId;
    public String mhtOrderNo;
    public String payChannelType;
}
