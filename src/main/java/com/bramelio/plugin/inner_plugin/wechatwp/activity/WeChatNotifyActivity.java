package com.bramelio.plugin.inner_plugin.wechatwp.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.bramelio.plugin.conf.flags.BRAMELIO_ERROR_CODE;
import com.bramelio.plugin.core.task.dto.TaskMessage;
import com.bramelio.plugin.core.task.handle.BramelioTaskHandler;
import com.bramelio.plugin.inner_plugin.wechatwp.model.WechatNotifyModel;
import com.bramelio.plugin.log.LogUtils;
import com.bramelio.plugin.manager.cache.MessageCache;
import com.bramelio.plugin.manager.route.MerchantRouteManager;
import com.bramelio.plugin.presenter.BasePresenter;
import com.bramelio.plugin.utils.BackgroundUtil;
import com.bramelio.plugin.utils.ProcessUtils;
import com.bramelio.plugin.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @Description 微信WWP支付Activity
 */
public class WeChatNotifyActivity extends BasePresenter {

    // 超时时间
    private static final int TIMEOUT = 10000;
    /**
     * appId and mhtOrderNo come from the intent extras and are passed unchanged to the trade query
     * in onResume.
     */
    private String appId = null;
    private String mhtOrderNo = null;
    /**
     * Counts only the resumes that get past the stopFlag/openWxed check in onResume.
     */
    private int resumeCount = 0;
    /**
     * This flag is shared with the polling thread. onStop sets it, which stops the poll and makes
     * later resumes return early unless WeChat has just been opened.
     */
    private AtomicBoolean stopFlag = new AtomicBoolean(false);
    /**
     * Becomes true once the WeChat intent has started. Every terminal outcome resets it to false.
     */
    private boolean openWxed = false;
    /**
     * The polling thread writes this value and it ends the poll loop. It is never reset, so a
     * second poll started later exits at once.
     */
    private boolean isWxForground = false;
    // 微信WWP凭证
    private String tn = null;
    private String respOutputType = null;
    // WebView
    private WebView webView = null;
    private String referer = null;
    /**
     * Counts every call to loadUrl.
     */
    private int loadFlag = 0;
    private String currentLoadUrl = null;
    private Map<String, String> extraHeaders = null;
    /**
     * This is a separate copy of extraHeaders, used for links followed from the page.
     */
    private Map<String, String> headers2 = null;
    private Bundle bundle = null;

    // MVP架构相关
    private WechatNotifyModel model = null;

    // 后台线程
    private Thread wxTask = null;

    // 计时器
    private Timer mTimer;
    private TimerTask mTimerTask;

    /**
     * Unlike closeLoadingAndDialog, this skips the dismiss when the activity is finishing.
     */
    private void closeLoading() {
        if (null != loading && !isFinishing()) {
            loading.dismiss();
        }
    }

    private void closeLoadingAndDialog() {
        if (null != loading) {
            loading.dismiss();
            LogUtils.i("微信通知进度条结束");
        }
    }


    @Override
    public void onBackPressed() {
        LogUtils.i("onBackPressed");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        LogUtils.i("onDestroy");
        if (null != mTimer) {
            mTimer.cancel();
        }
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPreCreate() {
        super.onPreCreate();
        // The extras must be present, since getString is called on the bundle directly.
        bundle = this.getIntent().getExtras();
        stopFlag.set(false);
        openWxed = false;
        appId = bundle.getString("appId");
        mhtOrderNo = bundle.getString("mhtOrderNo");
        respOutputType = bundle.getString("respOutputType");
        tn = bundle.getString("tn");
        this.currentLoadUrl = tn;
        referer = "https://pay.bramelio.cn";
        // Because referer is assigned a non-blank constant just above, the condition holds and
        // both header maps are created.
        if (!StringUtils.isBlank(referer) || !"null".equals(referer)) {
            extraHeaders = new HashMap<String, String>();
            extraHeaders.put("Referer", referer);
            headers2 = new HashMap<String, String>(extraHeaders);
        }
        if (!isWxSchema(tn)) {// 非微信SCHEMA时全屏显示
            // The theme is set here, before bindView calls setContentView, which is needed for it
            // to apply.
            setTheme(android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        }
    }

    @Override
    public void initData() {
    }

    @Override
    public void bindModel() {
        model = new WechatNotifyModel(this, null);
    }

    @Override
    public void bindView() {
        loading.setLoadingMsg("正在加载微信支付...");
        loading.show();
        //9.0 以上webview data目录隔离
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = ProcessUtils.getCurrentProcessName(this);
            String packageName = getApplicationContext().getPackageName();
            if (!packageName.equals(processName)) {
                try {
                    WebView.setDataDirectorySuffix(processName);
                } catch (IllegalStateException e) {
                    // WebView is already initialised in this process, so its data directory is
                    // fixed and stays as it is.
                }
            }
        }
        // 初始化Webview
        webView = new WebView(this);
        webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        webView.getSettings().setJavaScriptEnabled(true);
        if (this.isWxSchema(tn)) {// 微信WWP全透明
            // A weixin voucher is never shown in the WebView; only the loading dialog is visible
            // while WeChat opens.
            webView.setVisibility(View.GONE);
        }
        setContentView(webView);
        // jumpToWX also returns true when WeChat is missing, so the WebView loads a page only for
        // a non-weixin voucher.
        if (!jumpToWX(tn)) {// 如果非微信URLSchema则走webview加载
            loadUrl(webView, tn, extraHeaders);
            //设置WebViewClient
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    LogUtils.i("pageFinished = " + url);
                    // A page that finishes cancels its pending timeout, so no failure is reported
                    // for it.
                    if (null != mTimer) {
                        mTimer.cancel();
                        mTimer.purge();
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    LogUtils.i("pageStarted = " + url);
                    // A page that starts before the last one finished replaces its timer.
                    if (null != mTimer) {
                        mTimer.cancel();
                    }
                    // The list is written from the UI thread through webView.post and read on the
                    // timer thread, because getProgress must be called on the UI thread.
                    final ArrayList<Integer> progress = new ArrayList<>(1);
                    progress.add(0);
                    mTimer = new Timer();
                    mTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    progress.add(webView.getProgress());
                                }
                            });
                            // This check reads the list's first entry.
                            int progress_y = progress.get(0);
                            if (progress_y < 100) {
                                // The failure callback and finishing the presenters are moved to
                                // the UI thread, because this code runs on the Timer thread.
                                WeChatNotifyActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MerchantRouteManager.getInstance().callMerchantFail(BRAMELIO_ERROR_CODE.PE002.name(), BRAMELIO_ERROR_CODE.PE002.getErrorMsg());
                                        WeChatNotifyActivity.this.finishAllPresenter();
                                        MessageCache.getInstance().clearAll();
                                        openWxed = false;
                                    }
                                });
                                if (null != mTimer) {
                                    mTimer.cancel();
                                    mTimer.purge();
                                }
                            }
                            if (progress_y == 100) {
                                if (null != mTimer) {
                                    mTimer.cancel();
                                    mTimer.purge();
                                }
                            }
                        }
                    };
                    // The first run comes 10,000 ms after the page starts, then every 1 ms until
                    // one of the branches cancels the timer.
                    mTimer.schedule(mTimerTask, TIMEOUT, 1L);//计时器
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true stops the WebView from loading the link itself. Weixin links
                    // go to WeChat, and all other links are loaded again through loadUrl with the
                    // Referer header copy.
                    currentLoadUrl = url;
                    if (!jumpToWX(url)) {// 如果非微信URLSchema则走webview加载
                        WeChatNotifyActivity.this.loadUrl(view, url, headers2);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * 监听微信是否进入前台
     */
    private void startListenWx() {
        //5.0以上
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            wxTask = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls every 20 ms. Once WeChat reports foreground, message 0 closes the
                    // loading dialog and the loop condition ends the thread.
                    while (!isWxForground) {
                        if (WeChatNotifyActivity.this == null || stopFlag.get()) {
                            break;
                        }
                        try {
                            isWxForground = BackgroundUtil.getRunningTask(WeChatNotifyActivity.this, "com.tencent.mm");
                            if (!isWxForground) {
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    MerchantRouteManager.getInstance().callMerchantThrowable(e);
                                    break;
                                }
                                continue;
                            } else {
                                mHandler.sendEmptyMessage(0);
                            }
                        } catch (Exception e) {
                            // Any failure of the check stops the poll and closes the loading
                            // dialog through message 2.
                            stopFlag.set(true);
                            mHandler.sendEmptyMessage(2);
                        }

                    }
                }
            });
            wxTask.start();
        } else {//5.0以下
            wxTask = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!isWxForground) {
                        if (WeChatNotifyActivity.this == null || stopFlag.get()) {
                            break;
                        }
                        isWxForground = BackgroundUtil.getRunningAppProcesses(WeChatNotifyActivity.this, "com.tencent.mm");
                        if (!isWxForground) {
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                MerchantRouteManager.getInstance().callMerchantThrowable(e);
                                break;
                            }
                            continue;
                        } else {
                            mHandler.sendEmptyMessage(0);
                        }
                    }
                }
            });
            wxTask.start();
        }
    }


    /**
     * model层回调接口
     */
    @Override
    public void modelCallBack(TaskMessage message) {
        // Only QUERY_SK001_RESULT is passed to the query handler; any other funcode is ignored.
        switch (message.funcode) {
            case QUERY_SK001_RESULT:
                LogUtils.i("message = " + message.toString());
                (new QueryResultTaskHandler()).handleTaskResult(message);
                break;
            default:
                break;
        }
    }

    /**
     * 判断URL是否微信SCHEMA
     */
    private boolean isWxSchema(String url) {
        Uri uri = Uri.parse(url);
        // A blank URL also counts as weixin here. The WebView is then hidden and the fullscreen
        // theme is skipped, yet jumpToWX will not launch anything for it.
        if (StringUtils.isBlank(url) || "weixin".equals(uri.getScheme())) {// 微信SCHEMA走此逻辑
            return true;
        }
        return false;
    }

    /**
     * 跳转到微信
     */
    private boolean jumpToWX(String url) {
        Uri uri = Uri.parse(url);
        if (!StringUtils.isBlank(url) && "weixin".equals(uri.getScheme())) {// 微信SCHEMA走此逻辑
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Polling starts before startActivity, so the thread is already watching when WeChat
            // comes to the front.
            startListenWx();
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {// 手机尚未安装微信
                MerchantRouteManager.getInstance().callMerchantThrowable(e);
                openWxed = false;
                if (!isFinishing()) {
                    closeLoadingAndDialog();
                    MerchantRouteManager.getInstance().callMerchantFail(BRAMELIO_ERROR_CODE.PE007.name(), "微信 未安装");
                    this.finishAllPresenter();
                    MessageCache.getInstance().clearAll();
                    openWxed = false;
                }
                return true;
            }
            openWxed = true;
            return true;
        }
        return false;
    }

    /**
     * 加载URL，有请求头时带上请求头
     */
    private void loadUrl(WebView view, String url, Map<String, String> extraHeaders) {
        // A null header map falls back to the plain loadUrl overload.
        if (null == extraHeaders) {
            view.loadUrl(url);
        } else {
            view.loadUrl(url, extraHeaders);
        }
        loadFlag++;
    }


    /**
     * 回到主线程
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                WeChatNotifyActivity.this.closeLoading();
            }
            if (msg.what == 1) {
                WeChatNotifyActivity.this.closeLoadingAndDialog();
                MerchantRouteManager.getInstance().callMerchantFail(BRAMELIO_ERROR_CODE.PE007.name(), BRAMELIO_ERROR_CODE.PE007.getErrorMsg());
            }
            if (msg.what == 2) {
                WeChatNotifyActivity.this.closeLoading();
            }
        }
    };


    @Override
    public void onStop() {
        super.onStop();
        LogUtils.i("微信通知Activity结束");
        // Leaving for WeChat triggers this: the poll stops and the loading dialog is dismissed,
        // ready for the query dialog on return.
        stopFlag.set(true);
        closeLoadingAndDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.i("onResume");
        // After a stop, a resume counts only if WeChat was just opened. This keeps resumes from
        // elsewhere from starting another query.
        if (stopFlag.get() && !openWxed) {
            return;
        }
        resumeCount++;
        // The first resume after creation makes the count 1, so nothing is queried. Returning
        // from WeChat makes it 2, and the query starts.
        if (resumeCount % 2 == 0) {// 每两次onResume查询一次交易结果
            LogUtils.i("开始查询");
            webView.stopLoading();
            loading.setLoadingMsg("正在查询交易结果...");
            loading.show();
            // openWxed is cleared after the query starts, so a later stop-and-resume returns early
            // and sends no second query.
            model.toSK003(appId, mhtOrderNo);
            openWxed = false;
        }
    }


    @Override
    public void releaseViewResource() {

    }

    /**
     * 订单查询结果处理类
     */
    public class QueryResultTaskHandler extends BramelioTaskHandler {

        @Override
        public void handleError(TaskMessage taskMessage) {
            closeLoadingAndDialog();
            MerchantRouteManager.getInstance().callMerchantFail(taskMessage.errorCode, taskMessage.respMsg);
            WeChatNotifyActivity.this.finishAllPresenter();
            MessageCache.getInstance().clearAll();
            openWxed = false;
        }

        @Override
        public void handleNetTimeOutError(TaskMessage taskMessage) {
            LogUtils.i("查询超时");
            closeLoadingAndDialog();
            MerchantRouteManager.getInstance().callMerchantFail(BRAMELIO_ERROR_CODE.PE002.name(), "微信交易查询超时");
            WeChatNotifyActivity.this.finishAllPresenter();
            MessageCache.getInstance().clearAll();
            openWxed = false;
        }

        @Override
        public void handleSuccess(TaskMessage taskMessage) {
            LogUtils.i("handleSuccess");
            // A missing tradeStatus reaches the else branch and is reported as unknown.
            String tradeStatus = (String) taskMessage.mask.get("tradeStatus");
            // A001回调成功，A003、A004回调取消，其余回调未知
            if ("A001".equals(tradeStatus)) {
                closeLoadingAndDialog();
                MerchantRouteManager.getInstance().callMerchantSuccess();
                WeChatNotifyActivity.this.finishAllPresenter();
                MessageCache.getInstance().clearAll();
                openWxed = false;
            } else if ("A003".equals(tradeStatus) || "A004".equals(tradeStatus)) {
                closeLoadingAndDialog();
                MerchantRouteManager.getInstance().callMerchantCancel();
                WeChatNotifyActivity.this.finishAllPresenter();
                MessageCache.getInstance().clearAll();
                openWxed = false;
            } else {
                closeLoadingAndDialog();
                MerchantRouteManager.getInstance().callMerchantUnknown("查询失败");
                WeChatNotifyActivity.this.finishAllPresenter();
                MessageCache.getInstance().clearAll();
                openWxed = false;
            }
        }
    }
}
