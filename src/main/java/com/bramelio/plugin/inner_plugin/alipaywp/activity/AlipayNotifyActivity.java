/*
 * Sends a payment link to the Alipay app, or follows it in a hidden WebView until it redirects
 * there, and reports the outcome to the merchant. The link and order data come from intent extras.
 * An alipays: URI is opened with ACTION_VIEW, and a background thread polls until Alipay reaches
 * the foreground, then asks LoadingHandler to close the loading dialog. Other URLs load in the
 * WebView; timers report failure if the page never finishes or finishes without redirecting. On
 * the return to this activity, onResume starts a trade query, whose result QueryResultTaskHandler
 * turns into a success, cancel, unknown or failure callback.
 */
package com.bramelio.plugin.inner_plugin.alipaywp.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bramelio.plugin.conf.flags.BRAMELIO_ERROR_CODE;
import com.bramelio.plugin.core.task.dto.TaskMessage;
import com.bramelio.plugin.core.task.handle.BramelioTaskHandler;
import com.bramelio.plugin.inner_plugin.alipaywp.model.AlipayNotifyModel;
import com.bramelio.plugin.log.LogUtils;
import com.bramelio.plugin.manager.cache.MessageCache;
import com.bramelio.plugin.manager.route.MerchantRouteManager;
import com.bramelio.plugin.presenter.BasePresenter;
import com.bramelio.plugin.utils.BackgroundUtil;
import com.bramelio.plugin.utils.ProcessUtils;
import com.bramelio.plugin.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AlipayNotifyActivity extends BasePresenter {

    /**
     * Holds the activity only through a weak reference, so a queued message does not keep a
     * finished activity reachable. Message 0 only closes the loading dialog; message 1 also
     * reports a PE007 failure.
     */
    public static class LoadingHandler extends Handler {
        public WeakReference<AlipayNotifyActivity> mActivityRef;

        public LoadingHandler(AlipayNotifyActivity activity) {
            mActivityRef = new WeakReference<AlipayNotifyActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                AlipayNotifyActivity alipayNotifyActivity = mActivityRef.get();
                if (alipayNotifyActivity != null) {
                    alipayNotifyActivity.closeLoading();
                }
            }
            if (msg.what == 1) {
                AlipayNotifyActivity alipayNotifyActivity = mActivityRef.get();
                if (alipayNotifyActivity != null) {
                    alipayNotifyActivity.closeLoading();
                }
                // The failure is reported even when the activity has already been collected and
                // only the dialog step is skipped.
                MerchantRouteManager.getInstance().callMerchantFail(BRAMELIO_ERROR_CODE.PE007.name(), BRAMELIO_ERROR_CODE.PE007.getErrorMsg());
            }
        }
    }

    private String appId = null;
    private String mhtOrderNo = null;
    /**
     * Counts onResume calls that got past the stopFlag check; its parity decides when the query
     * starts.
     */
    private int resumeCount = 0;
    /**
     * True once Alipay was launched without ActivityNotFoundException; reset after the query
     * starts and after every reported outcome.
     */
    private boolean openAlipayed = false;
    /**
     * Static, so one value is shared by every instance. onStop and a polling exception set it,
     * initData clears it; it ends the polling loops and lets onResume skip its work.
     */
    private static volatile boolean stopFlag ;
    private boolean isAlipayForground = false;

    private String tn = null;
    private String respOutputType = null;

    private WebView webView = null;
    /**
     * Counts loadUrl calls; the shown code only logs it.
     */
    private int loadFlag = 0;
    private String currentLoadUrl = null;

    private Map<String, String> extraHeaders = null;
    private Map<String, String> headers2 = null;
    private Timer mTimer;
    private TimerTask mTimerTask;

    /**
     * Milliseconds before the page-progress timer first checks the load.
     */
    private final int TIMEOUT = 10000;

    /**
     * Intent中传入的数据Bundle
     */
    private Bundle bundle = null;
    private AlipayNotifyModel model = null;

    private Thread aliTask = null;
    private Handler mHandler = new LoadingHandler(AlipayNotifyActivity.this);

    /**
     * 关闭loading
     *
     */
    private void closeLoading() {
        try {
            if (loading != null && loading.isShowing()) {
                // The dialog is dismissed only while the activity is neither finishing nor
                // destroyed; otherwise it is left as it is.
                if (AlipayNotifyActivity.this.isFinishing() || AlipayNotifyActivity.this.isDestroyed()) {

                } else {
                    loading.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            MerchantRouteManager.getInstance().callMerchantThrowable(e);
        }
    }

    private boolean jumpToAlipay(String url) {
        boolean isReturn = false;

        Uri uri = Uri.parse(url);

        if ((!StringUtils.isBlank(url)) && "alipays".equals(uri.getScheme())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            // Polling starts before the launch, so it is already running when Alipay comes up.
            startListenAlipay();

            try {
                LogUtils.i("跳转至支付宝");
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                MerchantRouteManager.getInstance().callMerchantThrowable(e);
                openAlipayed = false;
                //处理没有安装支付宝情况
                if (!AlipayNotifyActivity.this.isFinishing()) {
                    closeLoading();
                    MerchantRouteManager.getInstance().callMerchantFail(BRAMELIO_ERROR_CODE.PE007.name(), "支付宝 未安装");
                    finishAllPresenter();
                    MessageCache.getInstance().clearAll();
                    openAlipayed = false;
                }
                // On a missing Alipay app the failure is reported and true is still returned, so
                // the caller does not fall back to the WebView.
                return true;
            }
            openAlipayed = true;

            isReturn = true;
        }
        return isReturn;
    }

    /**
     * A null header map selects the single-argument loadUrl overload.
     */
    private void loadUrl(WebView webView, String url, Map<String, String> header) {
        if (header == null) {
            webView.loadUrl(url);
        } else {
            webView.loadUrl(url, header);
        }
        loadFlag++;
    }

    /**
     * Above Lollipop it polls the running tasks; on older releases it polls the running app
     * processes. It checks every 20 ms until Alipay is in the foreground, stopFlag is set, or the
     * sleep is interrupted. isAlipayForground is an instance field not reset here, so once it is
     * true a later thread ends without polling.
     */
    private void startListenAlipay() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            //轮询支付宝是否已切到前台,切到前台后关闭loading
            aliTask = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!isAlipayForground && AlipayNotifyActivity.this != null &&!stopFlag) {
                        try {
                            //判断支付宝客户端是否前台
                            isAlipayForground = BackgroundUtil.getRunningTask(AlipayNotifyActivity.this, "com.eg.android.AlipayGphone");
                            if (isAlipayForground) {
                                mHandler.sendEmptyMessage(0);
                            } else {
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    MerchantRouteManager.getInstance().callMerchantThrowable(e);
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            // When the check throws, polling stops for every instance through the
                            // static flag and the dialog is closed.
                            stopFlag=true;
                            mHandler.sendEmptyMessage(0);
                        }
                    }
                }
            });
            aliTask.start();
        }else {
            //轮询支付宝是否已切到前台,切到前台后关闭loading
            aliTask = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!isAlipayForground && AlipayNotifyActivity.this != null&&!stopFlag) {
                        //判断支付宝客户端是否前台
                        isAlipayForground = BackgroundUtil.getRunningAppProcesses(AlipayNotifyActivity.this, "com.eg.android.AlipayGphone");
                        if (isAlipayForground) {
                            mHandler.sendEmptyMessage(0);
                        } else {
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                MerchantRouteManager.getInstance().callMerchantThrowable(e);
                                return;
                            }
                        }
                    }
                }
            });
            aliTask.start();
        }
    }

    @Override
    public void bindModel() {
        bundle = this.getIntent().getExtras();
        // The model reports back through modelCallBack.
        model = new AlipayNotifyModel(AlipayNotifyActivity.this, null);
    }

    @Override
    public void bindView() {
        int innerActivityTheme = MessageCache.getInstance().getInnerActivityTheme();
        // A theme id of 0 means none was cached, so the Holo input-method theme is used instead.
        if(innerActivityTheme == 0){
            innerActivityTheme = android.R.style.Theme_Holo_InputMethod;
        }
        setTheme(innerActivityTheme);

        loading.setLoadingMsg("正在加载支付宝支付...");
        loading.show();

        // From Android P, WebView data from a secondary process needs its own directory suffix.
        // The suffix can only be set before WebView is first used in the process, so only
        // processes other than the main package process set one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = ProcessUtils.getCurrentProcessName(this);
            if (!getApplicationContext().getPackageName().equals(processName)) {
                try {
                    WebView.setDataDirectorySuffix(processName);
                } catch (IllegalStateException e) {
                    // WebView is already initialised in this process, so its data directory is
                    // fixed and stays as it is.
                }
            }
        }


        webView = new WebView(AlipayNotifyActivity.this);
        webView.getSettings().setJavaScriptEnabled(true);

        // The WebView stays hidden; it exists only to follow the link's redirects.
        webView.setVisibility(View.GONE);
        setContentView(webView);
        // The initial link is either handed straight to Alipay or loaded in the WebView.
        if (!jumpToAlipay(tn)) {
            loadUrl(webView, tn, extraHeaders);
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    LogUtils.i("pageFinished = " + url);

                    // A finished page ends the progress timeout started in onPageStarted.
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer.purge();
                    }

                    // Waits 400 ms, then compares the finished URL with currentLoadUrl, which
                    // initData sets to tn and shouldOverrideUrlLoading updates. Example: tn
                    // finishes loading and no redirect was intercepted, so both equal tn and a
                    // PE002 failure is reported.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.i("开始检测是否跳转 url = "+url+"       /n currentUrl = "+ currentLoadUrl+" /nloadFlag = "+loadFlag +"/n output = "+respOutputType);
                            if (url.equals(currentLoadUrl)) {
                                LogUtils.i("未跳转到weixin://");
                                AlipayNotifyActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MerchantRouteManager.getInstance().callMerchantFail(BRAMELIO_ERROR_CODE.PE002.name(), "支付宝支付链接请求失败");
                                        finishAllPresenter();
                                        MessageCache.getInstance().clearAll();
                                        openAlipayed = false;
                                    }
                                });
                            }
                        }
                    }, 400);

                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    LogUtils.i("pageStarted = " + url);
                    // A page that starts before the last one finished replaces its timer.
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                    // A list shared with the timer task; element 0 starts at 0 and is the value
                    // the task reads.
                    final List<Integer> progress = new ArrayList<Integer>(1);
                    progress.add(0);
                    mTimer = new Timer();
                    mTimerTask = new TimerTask() {

                        @Override
                        public void run() {
                            // WebView must be touched on its UI thread, so the progress read is
                            // posted there and appends to the list.
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    progress.add(webView.getProgress());
                                }
                            });
                            int prog = progress.get(0);
                            // Any value below 100 reports a PE002 failure, closes every presenter
                            // and stops the timer.
                            if (prog < 100) {
                                AlipayNotifyActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MerchantRouteManager.getInstance().callMerchantFail(BRAMELIO_ERROR_CODE.PE002.name(), BRAMELIO_ERROR_CODE.PE002.getErrorMsg());
                                        finishAllPresenter();
                                        MessageCache.getInstance().clearAll();
                                        openAlipayed = false;
                                    }
                                });

                                if (mTimer != null) {
                                    mTimer.cancel();
                                    mTimer.purge();
                                }
                            }

                            if (prog == 100 && mTimer != null) {
                                mTimer.cancel();
                                mTimer.purge();
                            }
                        }

                    };

                    // First run after TIMEOUT (10000 ms), then every 1 ms until one of the cancel
                    // calls stops it.
                    mTimer.schedule(mTimerTask, TIMEOUT, 1);
                }

                // Returning true keeps the WebView from loading the URL itself. The URL is
                // recorded for the onPageFinished check, then it either goes to Alipay or is
                // loaded here with headers2.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    currentLoadUrl = url;

                    if (!jumpToAlipay(url)) {
                        loadUrl(view, url, headers2);
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public void initData() {
        // stopFlag is static and may still be true from an earlier instance's onStop, so it is
        // cleared before this payment starts.
        stopFlag=false;
        openAlipayed = false;
        appId = bundle.getString("appId");
        mhtOrderNo = bundle.getString("mhtOrderNo");
        tn = bundle.getString("tn");
        respOutputType = bundle.getString("respOutputType");

        currentLoadUrl = tn;
    }

    @Override
    public void modelCallBack(TaskMessage message) {
        switch (message.funcode) {
            // The trade query's result arrives here and goes to QueryResultTaskHandler; other
            // function codes are ignored.
            case QUERY_SK001_RESULT:
                LogUtils.i("message = " + message.toString());
                QueryResultTaskHandler handler = new QueryResultTaskHandler();
                handler.handleTaskResult(message);
                break;

            default:
                break;
        }
    }

    @Override
    public void releaseViewResource() {

    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.i("onResume");
        // Skips counting when the activity was stopped without Alipay having been opened. Example:
        // after switching to another app with no launch, onStop sets stopFlag while openAlipayed
        // is false, so coming back does nothing.
        if(stopFlag&&!openAlipayed){
            return;
        }
        resumeCount++;
        // The first onResume (count 1) is the initial display. The next one (count 2) follows the
        // return from Alipay and starts the result query, and the count keeps alternating after
        // that.
        if (resumeCount % 2 == 0) {
            LogUtils.i("开始查询");
            // Any WebView load still in progress is stopped before the query begins.
            webView.stopLoading();
            if(loading != null){
                loading.setLoadingMsg("正在查询交易结果...");
                loading.show();
            }
            model.toSK003(appId, mhtOrderNo);
            // Cleared so a later stop and resume without a new launch is skipped by the check
            // above.
            openAlipayed = false;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtils.i(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, which init does through
        // bindView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏
        super.onCreate(savedInstanceState);

        this.init();
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtils.i("微信通知Activity结束");
        // Ends the polling threads, shared through the static flag, and closes the dialog while
        // the activity is hidden.
        stopFlag=true;
        closeLoading();
    }

    @Override
    public void onDestroy() {
        LogUtils.i("onDestroy");
        // With loading null, closeLoading calls after this point do nothing.
        loading = null;
        if (mTimer != null) {
            mTimer.cancel();
        }
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Returning true consumes the Home key event instead of passing it on.
            case KeyEvent.KEYCODE_HOME:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * super is not called, so Back does not close the activity; it ends only through a reported
     * outcome.
     */
    @Override
    public void onBackPressed() {
        LogUtils.i("onBackPressed");
    }


    /**
     * Every branch closes the dialog, reports one merchant callback, finishes all presenters,
     * clears MessageCache and resets openAlipayed.
     */
    public class QueryResultTaskHandler extends BramelioTaskHandler {

        @Override
        public void handleSuccess(TaskMessage message) {
            LogUtils.i("handleSuccess");
            // tradeStatus A001 means success and A003 or A004 mean cancel. Any other value,
            // including a missing one, is reported as unknown.
            String tradeStatus = (String) message.mask.get("tradeStatus");
            if ("A001".equals(tradeStatus)) {
                //支付成功
                AlipayNotifyActivity.this.closeLoading();
                MerchantRouteManager.getInstance().callMerchantSuccess();
                finishAllPresenter();
                MessageCache.getInstance().clearAll();
                openAlipayed = false;
            } else if ("A003".equals(tradeStatus) || "A004".equals(tradeStatus)) {
                //支付取消
                AlipayNotifyActivity.this.closeLoading();
                MerchantRouteManager.getInstance().callMerchantCancel();
                finishAllPresenter();
                MessageCache.getInstance().clearAll();
                openAlipayed = false;
            } else {
                //支付结果未知
                AlipayNotifyActivity.this.closeLoading();
                MerchantRouteManager.getInstance().callMerchantUnknown("查询失败");
                finishAllPresenter();
                MessageCache.getInstance().clearAll();
                openAlipayed = false;
            }
        }

        @Override
        public void handleError(TaskMessage message) {
            AlipayNotifyActivity.this.closeLoading();
            // The server's error code and message are passed to the merchant unchanged.
            MerchantRouteManager.getInstance().callMerchantFail(message.errorCode, message.respMsg);
            finishAllPresenter();
            MessageCache.getInstance().clearAll();
            openAlipayed = false;
        }

        @Override
        public void handleNetTimeOutError(TaskMessage message) {
            LogUtils.i("查询超时");
            AlipayNotifyActivity.this.closeLoading();
            // A query timeout is reported as a PE002 failure rather than as an unknown result.
            MerchantRouteManager.getInstance().callMerchantFail(BRAMELIO_ERROR_CODE.PE002.name(), "支付宝交易查询超时");
            finishAllPresenter();
            MessageCache.getInstance().clearAll();
            openAlipayed = false;
        }
    }
}
