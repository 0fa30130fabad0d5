/*
 * Receives the Alipay result map posted by AliPayThread, converts it with
 * PayMethodModel.parseAliPayResult, and reports success, failure, cancel or unknown to the
 * merchant according to respCode. Whatever the code, including one that matches none of the four,
 * it then finishes every presenter and clears the message cache.
 */
package com.bramelio.plugin.presenter;

import android.os.Handler;
import android.os.Message;

import com.bramelio.plugin.conf.flags.CALLMHT_STATUS_CODE;
import com.bramelio.plugin.manager.cache.MessageCache;
import com.bramelio.plugin.manager.route.MerchantRouteManager;
import com.bramelio.plugin.model.PayMethodModel;

import java.util.HashMap;
import java.util.Map;

final class PayResultHandler extends Handler {
  public final PayMethodActivity payActivity;

  public PayResultHandler(PayMethodActivity payMethodActivity) {
    payActivity = payMethodActivity;
  }

  @Override
  public final void handleMessage(Message msg) {
    // Stops the BAIDU_PAY wait: the result is in.
    PayMethodActivity.setPayDone(payActivity, true);
    // msg.obj is the map returned by PayTask.payV2.
    HashMap map = PayMethodModel.parseAliPayResult((Map) msg.obj);
    String respCode = (String) map.get("respCode");
    String errorCode = (String) map.get("errorCode");
    String respMsg = (String) map.get("respMsg");

    // The four checks are independent ifs; since respCode is a single value, at most one matches,
    // provided the four status codes differ.
    if (CALLMHT_STATUS_CODE.CALL_MHT_SUCCESS.getCode().equals(respCode)) {
      MerchantRouteManager.getInstance().callMerchantSuccess();
    }

    if (CALLMHT_STATUS_CODE.CALL_MHT_FAIL.getCode().equals(respCode)) {
      MerchantRouteManager.getInstance().callMerchantFail(errorCode, respMsg);
    }

    if (CALLMHT_STATUS_CODE.CALL_MHT_CANCEL.getCode().equals(respCode)) {
      MerchantRouteManager.getInstance().callMerchantCancel();
    }

    if (CALLMHT_STATUS_CODE.CALL_MHT_UNKNOWN.getCode().equals(respCode)) {
      MerchantRouteManager.getInstance().callMerchantUnknown(respMsg);
    }

    payActivity.finishAllPresenter();
    MessageCache.getInstance().clearAll();
  }
}
