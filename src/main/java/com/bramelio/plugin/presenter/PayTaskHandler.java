/*
 * Handles the ORDER_INIT task result for PayMethodActivity. Errors and network timeouts report a
 * failure to the merchant, then finish every presenter and clear the message cache. handlePre
 * dismisses the loading dialog after the base handling. On success it stores nowPayOrderNo and
 * orderSysReserveSign in MessageCache. When the channel type is non-empty, it also records the
 * merchant order number on the activity and asks the model for B002 with the app id, those two
 * values and the channel type.
 */
package com.bramelio.plugin.presenter;

import com.bramelio.plugin.conf.flags.BRAMELIO_ERROR_CODE;
import com.bramelio.plugin.core.task.dto.TaskMessage;
import com.bramelio.plugin.core.task.handle.BramelioTaskHandler;
import com.bramelio.plugin.manager.cache.MessageCache;
import com.bramelio.plugin.manager.route.MerchantRouteManager;

class PayTaskHandler extends BramelioTaskHandler {
  public final PayMethodActivity payActivity;

  private PayTaskHandler(PayMethodActivity activity) {
    payActivity = activity;
  }

  /**
   * The byte and char parameters are never read; both overloads delegate to the private
   * constructor.
   */
  public PayTaskHandler(PayMethodActivity activity, byte tag) {
    this(activity);
  }

  public PayTaskHandler(PayMethodActivity activity, char tag) {
    this(activity);
  }

  @Override
  public void handleError(TaskMessage message) {
    // Passes the server's errorCode and respMsg through to the merchant unchanged.
    MerchantRouteManager.getInstance()
        .callMerchantFail(message.errorCode, message.respMsg);
    this.payActivity.finishAllPresenter();
    MessageCache.getInstance().clearAll();
  }

  @Override
  public void handleNetTimeOutError(TaskMessage message) {
    // A timeout always reports the fixed PE002 code and message, not the task message's fields.
    MerchantRouteManager.getInstance()
        .callMerchantFail(BRAMELIO_ERROR_CODE.PE002.name(), BRAMELIO_ERROR_CODE.PE002.getErrorMsg());
    this.payActivity.finishAllPresenter();
    MessageCache.getInstance().clearAll();
  }

  @Override
  public void handlePre(TaskMessage message) {
    super.handlePre(message);
    if (payActivity != null) {
      // Dismisses the shared loading view created or fetched in BasePresenter.initLoading.
      payActivity.loading.dismiss();
    }
  }

  @Override
  public void handleSuccess(TaskMessage message) {
    MessageCache.getInstance()
        .setNowPayOrderNo((String) message.mask.get("nowPayOrderNo"))
        .setOrderSysReserveSign((String) message.mask.get("orderSysReserveSign"));

    // A null or empty channel type stores the order values in MessageCache but issues no B002
    // call.
    if ((PayMethodActivity.getPayChannelType(payActivity) != null)
        && (!PayMethodActivity.getPayChannelType(payActivity).equals(""))) {
      String nowPayOrderNo = (String) message.mask.get("nowPayOrderNo");
      String orderSysReserveSign = (String) message.mask.get("orderSysReserveSign");
      // The merchant order number comes from the request parameters, not from the task response.
      PayMethodActivity.setMhtOrderNo(payActivity,
          PayMethodActivity.getRequestParams(payActivity).mhtOrderNo);
      PayMethodActivity.getPayMethodModel(payActivity)
          .toB002(PayMethodActivity.getRequestParams(payActivity).appId, nowPayOrderNo,
              orderSysReserveSign,
              PayMethodActivity.getRequestParams(payActivity).payChannelType);
    }
  }
}
