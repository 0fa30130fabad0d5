/*
 * Turns a successful SK001 reply into starting the page for the order's channel. Alipay goes to
 * AlipayNotifyActivity. WeChat goes to the mini-program page or to WeChatNotifyActivity, depending
 * on respOutputType. Any other channel ends the payment as PE004. The voucher tn, the output type,
 * and the order's appId and mhtOrderNo are passed to the started page as extras.
 */
package com.bramelio.plugin.presenter;

import android.content.Intent;

import com.bramelio.plugin.conf.code.TRANS_TYPE;
import com.bramelio.plugin.conf.flags.BRAMELIO_ERROR_CODE;
import com.bramelio.plugin.core.task.dto.TaskMessage;
import com.bramelio.plugin.inner_plugin.alipaywp.activity.AlipayNotifyActivity;
import com.bramelio.plugin.inner_plugin.miniprogram.activity.MiniProgramPayActivity;
import com.bramelio.plugin.inner_plugin.wechatwp.activity.WeChatNotifyActivity;
import com.bramelio.plugin.manager.cache.MessageCache;
import com.bramelio.plugin.manager.route.MerchantRouteManager;
import com.bramelio.plugin.manager.route.dto.RequestParams;

/**
 * Handles SK001 results: success starts the inner plugin of the order's channel. Errors and
 * time-outs are reported as PayTaskHandler does.
 */
class Sk001TaskHandler extends PayTaskHandler {

  public Sk001TaskHandler(PayMethodActivity activity, byte tag) {
    super(activity, tag);
  }

  @Override
  public void handleSuccess(TaskMessage message) {
    // The channel comes from the merchant's request, not from the gateway reply.
    RequestParams params = PayMethodActivity.getRequestParams(payActivity);
    // Both values are read from mask and are null if the reply lacks them.
    String tn = (String) message.mask.get("tn");
    String respOutputType = (String) message.mask.get("respOutputType");
    Intent intent;
    // Example: payChannelType "1" picks Alipay. "3", "4" or a null type falls through to the
    // failure branch.
    if (TRANS_TYPE.ALIPAY.getCode().equals(params.payChannelType)) {
      intent = new Intent(payActivity, AlipayNotifyActivity.class);
    } else if (TRANS_TYPE.WECHAT_WAPORBANK_PAY.getCode().equals(params.payChannelType)) {
      // Output types 8 and 10 carry a mini-program voucher in tn.
      if ("8".equals(respOutputType) || "10".equals(respOutputType)) {
        intent = new Intent(payActivity, MiniProgramPayActivity.class);
        // The mini-program page also receives type and payVoucher, which repeat the respOutputType
        // and tn extras added below.
        intent.putExtra("type", respOutputType);
        intent.putExtra("payVoucher", tn);
      } else {
        intent = new Intent(payActivity, WeChatNotifyActivity.class);
      }
    } else {
      // UPMP and QQ have no inner plugin in this code.
      MerchantRouteManager.getInstance()
          .callMerchantFail(BRAMELIO_ERROR_CODE.PE004.name(), BRAMELIO_ERROR_CODE.PE004.getErrorMsg());
      // After PE004 is reported, all presenters are finished and the message cache is cleared. The
      // return skips startActivity because no intent was built.
      payActivity.finishAllPresenter();
      MessageCache.getInstance().clearAll();
      return;
    }
    intent.putExtra("appId", params.appId);
    intent.putExtra("mhtOrderNo", params.mhtOrderNo);
    intent.putExtra("tn", tn);
    intent.putExtra("respOutputType", respOutputType);
    payActivity.startActivity(intent);
  }
}
