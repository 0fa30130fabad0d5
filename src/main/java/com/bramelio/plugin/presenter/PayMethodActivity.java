/*
 * Transparent activity that starts a payment. onCreate reads the request parameters and pre-sign
 * string from the intent extras and runs BasePresenter.init. It then asks PayMethodModel for SK001
 * for the Alipay, WeChat wap/bank, UPMP and QQ Pay channels, and for B001 otherwise. Model results
 * come back through modelCallBack. Alipay results arrive on mHandler from AliPayThread, and web
 * results through onActivityResult. The static accessors let same-package callback classes read
 * and write this activity's private state, including the payDone and aliPayLaunched flags shared
 * with background threads.
 */
package com.bramelio.plugin.presenter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.bramelio.plugin.conf.ThrowableReporter;
import com.bramelio.plugin.conf.code.TRANS_TYPE;
import com.bramelio.plugin.conf.flags.BRAMELIO_ERROR_CODE;
import com.bramelio.plugin.core.task.dto.TaskMessage;
import com.bramelio.plugin.core.task.handle.impl.TaskHandler;
import com.bramelio.plugin.log.LogUtils;
import com.bramelio.plugin.manager.cache.MessageCache;
import com.bramelio.plugin.manager.route.MerchantRouteManager;
import com.bramelio.plugin.manager.route.dto.RequestParams;
import com.bramelio.plugin.model.PayMethodModel;

import java.util.Date;

public class PayMethodActivity extends BasePresenter {
  private String preSignStr;
  private Bundle extras;
  private PayMethodModel payMethodModel = null;
  private RequestParams requestParams;
  private String mhtOrderNo;
  private String payChannelType;
  /**
   * Volatile because PayWaitRunnable polls it on another thread while PayResultHandler sets it.
   */
  private volatile Boolean payDone = false;
  /**
   * Starts as false, the initial value of payDone; AliPayThread sets it to true from its own
   * thread, and onResume reads it.
   */
  private Boolean aliPayLaunched = payDone;
  private Handler mHandler;

  public PayMethodActivity() {
    // A Handler built with no Looper argument binds to the constructing thread's looper, here the
    // main thread, so PayResultHandler.handleMessage runs there.
    mHandler = new PayResultHandler(this);
  }

  public void bindModel() {
    payMethodModel = new PayMethodModel(this, loading);
  }

  public void bindView() {
    int themeId = MessageCache.getInstance().getPayMethodActivityTheme();
    // A theme id of 0 means none is configured in MessageCache, so the platform no-title theme is
    // used.
    setTheme(themeId == 0 ? android.R.style.Theme_NoTitleBar : themeId);
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));

    LinearLayout ll = new LinearLayout(this);
    ll.setGravity(Gravity.CENTER);
    setContentView(ll);
  }

  public void initData() {
    // extras must already be set by onCreate; if REQUEST_PARAMS is absent, requestParams is null
    // and the next-but-one line throws, which onCreate's catch handles.
    requestParams = (RequestParams) extras.getSerializable("REQUEST_PARAMS");
    preSignStr = extras.getString("PRE_SIGN_STR");
    payChannelType = requestParams.payChannelType;
  }

  public void modelCallBack(TaskMessage taskMessage) {
    LogUtils.d(taskMessage);
    TaskHandler handler = null;

    switch (taskMessage.funcode) {
      case ORDER_INIT:
        // The tag arguments only select a constructor overload; PayTaskHandler ignores the value.
        handler = new PayTaskHandler(this, '\0');
        break;
      case SK001:
        handler = new Sk001TaskHandler(this, (byte) 0);
        break;
      case VOUCHER_GET:
        handler = new VoucherTaskHandler(this, (byte) 0);
        break;
      // An unrecognised funcode is logged and dropped, so no handler runs and nothing is reported
      // to the merchant.
      default:
        LogUtils.e("未知FUNCODE" + taskMessage);
        return;
    }

    handler.handleTaskResult(taskMessage);
  }


  /**
   * Null data returns without finishing anything. A pay_result other than success, fail or cancel
   * reports nothing to the merchant, but all presenters are still finished and the cache is
   * cleared.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (data == null) {
      return;
    } else {
      String webPayResult = data.getExtras().getString("pay_result");
      if (webPayResult != null && webPayResult.equals("success")) {
        MerchantRouteManager.getInstance().callMerchantSuccess();
      }
      if (webPayResult != null && webPayResult.equals("fail")) {
        MerchantRouteManager.getInstance()
            .callMerchantFail(BRAMELIO_ERROR_CODE.PE004.name(), BRAMELIO_ERROR_CODE.PE004.getErrorMsg());
      }
      if (webPayResult != null && webPayResult.equals("cancel")) {
        MerchantRouteManager.getInstance().callMerchantCancel();
      }
      this.finishAllPresenter();
      MessageCache.getInstance().clearAll();
    }
  }

  /**
   * Overrides without calling super, so the back key does nothing on this screen.
   */
  public void onBackPressed() {
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When the activity is recreated from saved state, it restores extras and runs init, then
    // finishes at once without starting a payment.
    if (null != savedInstanceState) {
      extras = savedInstanceState.getBundle("bundle");
      super.init();
      this.finish();
    } else {
      try {
        extras = this.getIntent().getExtras();
        super.init();
      } catch (Throwable e) {
        MerchantRouteManager.getInstance().callMerchantThrowable(e);
        e.printStackTrace();
        // If init failed before initData assigned payChannelType, it is still null; all four
        // equals checks are then false and the cancel branch runs.
        if (!TRANS_TYPE.ALIPAY.getCode().equals(payChannelType)
            && !TRANS_TYPE.WECHAT_WAPORBANK_PAY.getCode().equals(payChannelType)
            && !TRANS_TYPE.UPMP.getCode().equals(payChannelType)
            && !TRANS_TYPE.QQ_PAY.getCode().equals(payChannelType)) {
          MerchantRouteManager.getInstance().callMerchantCancel();
          MessageCache.getInstance().clearAll();
          finishAllPresenter();
        } else {
          ThrowableReporter.report(e);
        }
        return;
      }

      // For example, the ALIPAY code fails the first comparison, so it goes to SK001; any code
      // outside these four, BAIDU_PAY included, goes to B001.
      if (!TRANS_TYPE.ALIPAY.getCode().equals(payChannelType)
          && !TRANS_TYPE.WECHAT_WAPORBANK_PAY.getCode().equals(payChannelType)
          && !TRANS_TYPE.UPMP.getCode().equals(payChannelType)
          && !TRANS_TYPE.QQ_PAY.getCode().equals(payChannelType)) {
        LogUtils.d("调用B001");
        payMethodModel.toB001(preSignStr);
      } else {
        LogUtils.d("调用SK001");
        payMethodModel.toSK001(preSignStr);
      }
    }
  }

  public void onResume() {
    super.onResume();
    // Only for BAIDU_PAY and only after AliPayThread has set aliPayLaunched; each qualifying
    // resume starts a new wait thread timed from now.
    if ((payChannelType != null) && (TRANS_TYPE.BAIDU_PAY.getCode().equals(payChannelType)) && aliPayLaunched) {
      Date aliPayStartDate = new Date(System.currentTimeMillis());
      new Thread(new PayWaitRunnable(this, aliPayStartDate)).start();
    }
  }

  public void onSaveInstanceState(Bundle out) {
    // Stores the original extras so onCreate can detect the restore and read them back.
    out.putBundle("bundle", extras);
    super.onSaveInstanceState(out);
  }

  public void releaseViewResource() {
  }

  // 以下静态方法供同包的回调类访问本Activity的状态
  public static Boolean getPayDone(PayMethodActivity payMethodActivity) {
    return payMethodActivity.payDone;
  }

  public static void setPayDone(PayMethodActivity payMethodActivity, Boolean payDone) {
    payMethodActivity.payDone = payDone;
  }

  public static void setAliPayLaunched(PayMethodActivity payMethodActivity, Boolean aliPayLaunched) {
    payMethodActivity.aliPayLaunched = aliPayLaunched;
  }

  public static RequestParams getRequestParams(PayMethodActivity payMethodActivity) {
    return payMethodActivity.requestParams;
  }

  public static Handler getHandler(PayMethodActivity payMethodActivity) {
    return payMethodActivity.mHandler;
  }

  public static void setMhtOrderNo(PayMethodActivity payMethodActivity, String mhtOrderNo) {
    payMethodActivity.mhtOrderNo = mhtOrderNo;
  }

  public static String getMhtOrderNo(PayMethodActivity payMethodActivity) {
    return payMethodActivity.mhtOrderNo;
  }

  public static PayMethodModel getPayMethodModel(PayMethodActivity payMethodActivity) {
    return payMethodActivity.payMethodModel;
  }

  /**
   * Each call starts a separate thread; nothing here prevents two concurrent Alipay launches.
   */
  public static void startAliPay(PayMethodActivity payMethodActivity, String payInfo) {
    new AliPayThread(payMethodActivity, payInfo).start();
  }

  public static String getPayChannelType(PayMethodActivity payMethodActivity) {
    return payMethodActivity.payChannelType;
  }
}
