/*
 * Posted to the UI thread by PayWaitRunnable when its wait times out: it reports a cancel to the
 * merchant, clears the cached payment state and finishes every registered presenter.
 */
package com.bramelio.plugin.presenter;

import com.bramelio.plugin.manager.cache.MessageCache;
import com.bramelio.plugin.manager.route.MerchantRouteManager;

final class PayCancelRunnable implements Runnable {
  public final PayWaitRunnable waiter;

  public PayCancelRunnable(PayWaitRunnable waitRun) {
    waiter = waitRun;
  }

  @Override
  public final void run() {
    MerchantRouteManager.getInstance().callMerchantCancel();
    MessageCache.getInstance().clearAll();
    waiter.payActivity.finishAllPresenter();
  }
}
