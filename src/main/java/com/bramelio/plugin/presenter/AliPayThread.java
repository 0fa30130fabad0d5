/*
 * Runs the Alipay SDK payment on a background thread and passes the resulting map to the
 * activity's handler. It first marks the activity as having launched Alipay, a flag that onResume
 * reads later. Any exception goes to the merchant throwable callback instead of the handler, so in
 * that case no result message is sent.
 */
package com.bramelio.plugin.presenter;

import android.os.Message;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.bramelio.plugin.log.LogUtils;
import com.bramelio.plugin.manager.route.MerchantRouteManager;

import java.util.Map;

final class AliPayThread extends Thread {
  public final PayMethodActivity payActivity;
  private final String payInfo;


  public AliPayThread(PayMethodActivity activity, String info) {
    payActivity = activity;
    payInfo = info;
  }

  @Override
  public final void run() {
    try {
      PayMethodActivity.setAliPayLaunched(payActivity, true);
      PayTask alipay = new PayTask(payActivity);
      LogUtils.d(payInfo);
      // payV2 blocks until the Alipay flow returns, which is why this runs on its own thread and
      // not on the main thread.
      Map<String, String> result = alipay
          .payV2(payInfo, true);
      Message msg = PayMethodActivity.getHandler(payActivity)
          .obtainMessage();
      msg.obj = result;
      PayMethodActivity.getHandler(payActivity).sendMessage(msg);
    } catch (Exception ex) {
      MerchantRouteManager.getInstance().callMerchantThrowable(ex);
      ex.printStackTrace();
      Log.e("bramelio", "调起支付宝jar错误");
    }
  }
}
