/*
 * Merchant callback. Trade results arrive as ResponseParams, and exceptions raised inside the
 * plugin go to onPluginError.
 */
package com.bramelio.plugin.manager.route.impl;

import com.bramelio.plugin.manager.route.dto.ResponseParams;

/**
 * 商户实现的支付结果监听
 */
public interface ReceivePayResult {

    void onBramelioTransResult(ResponseParams responseParams);

    void onPluginError(Throwable e);
}
