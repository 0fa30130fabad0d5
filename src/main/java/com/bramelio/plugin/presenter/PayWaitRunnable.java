/*
 * Busy-waits on a background thread after a BAIDU_PAY resume. If payDone becomes true first, it
 * stops. Otherwise, once 2000 ms have passed since startTime, it posts a PayCancelRunnable to the
 * UI thread and stops.
 */
package com.bramelio.plugin.presenter;

import java.util.Date;

final class PayWaitRunnable implements Runnable {
  public final PayMethodActivity payActivity;
  private final Date startTime;

  public PayWaitRunnable(PayMethodActivity activity, Date date) {
    payActivity = activity;
    startTime = date;
  }

  @Override
  public final void run() {
    boolean loop = true;
    // 超时则通知商户取消，否则在支付完成时停止等待
    while (loop) {
      Date endTime = new Date(System.currentTimeMillis());
      // Elapsed time in milliseconds. At 2000 or more, cancel is posted to the UI thread.
      if (endTime.getTime() - this.startTime.getTime() >= 2000L) {
        this.payActivity.runOnUiThread(
            new PayCancelRunnable(this));
        loop = false;
      } else if (PayMethodActivity.getPayDone(this.payActivity)) {
        loop = false;
      }
    }
  }
}
