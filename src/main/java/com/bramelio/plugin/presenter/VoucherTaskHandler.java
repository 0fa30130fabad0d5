/*
 * Passes the tn field of a successful VOUCHER_GET reply to PayMethodActivity.startAliPay; a
 * missing tn is passed as null.
 */
package com.bramelio.plugin.presenter;

import com.bramelio.plugin.core.task.dto.TaskMessage;

/**
 * Handles VOUCHER_GET results: the voucher goes to the Alipay SDK. Errors and time-outs are
 * reported as PayTaskHandler does.
 */
class VoucherTaskHandler extends PayTaskHandler {

  public VoucherTaskHandler(PayMethodActivity activity, byte tag) {
    super(activity, tag);
  }

  @Override
  public void handleSuccess(TaskMessage message) {
    PayMethodActivity.startAliPay(payActivity, (String) message.mask.get("tn"));
  }
}
