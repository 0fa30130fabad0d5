/*
 * Keeps payment-session state in one process-wide object: the Android context, request parameters,
 * loading view, current order number and signature, merchant result listener and activity, plus
 * flags for setup steps, bundled channel plugins and installed clients. getInstance hands out the
 * object held by MessageCacheHolder, and callers fill it through setters, several of which return
 * the instance for chaining. clearAll drops per-order data and onActivityDestroy drops references
 * tied to a page. Neither resets the flags, themes or API version, which keep their last values
 * for the life of the process.
 */
package com.bramelio.plugin.manager.cache;

import android.app.Activity;
import android.content.Context;

import com.bramelio.plugin.manager.route.dto.RequestParams;
import com.bramelio.plugin.manager.route.impl.ReceivePayResult;
import com.bramelio.plugin.presenter.BasePresenter;
import com.bramelio.plugin.view.BramelioLoading;

/**
 * 缓存管理器(单例类)
 */
public class MessageCache {
    
    /**
     * Does no work, so every field starts at its declared default: the bundled-plugin flags and
     * checkClient are true, the other flags are false, the int settings are 0 and the references
     * are null.
     */
    private MessageCache(){
    }

    /**
     * 供单例内部类创建实例
     * @param cache 占位参数
     */
    public MessageCache(MessageCache cache) {
        // Ignores its argument and delegates to the private constructor; MessageCacheHolder passes
        // null here to build the shared instance.
        this();
    }

    /**
     * Held by the static shared instance, so whatever context is set stays reachable until
     * onActivityDestroy nulls it.
     */
    private Context context;

    /**
     * 请求参数
     */
    private RequestParams requestParams;

    /**
     * 充值loading
     */
    private BramelioLoading mhtLoading;

    /**
     * sdk版本
     */
    private String apiVersion;
    
    /**
     * 插件页
     */
    private BasePresenter pluginActivity;
    
    /**
     * 当前交易订单号
     */
    private String nowPayOrderNo = null;

    /**
     * 当前交易订单支付签名
     */
    private String orderSysReserveSign = null;

    /**
     * 支付结果监听
     */
    private ReceivePayResult merchantCallResultReceive;

    /**
     * 商户的activity对象
     */
    private Activity merchantCallResultActivity;

    /**
     * 设备信息
     */
    private String deviceInfo;

    /**
     * 是否在主线程
     */
    private boolean mainThread = false;

    /**
     * 是否使用预签名工具，默认false，即没有使用
     */
    private boolean usePreSignTools = false;

    /**
     * 是否添加了所有权限
     */
    private boolean addAllPermission = false;

    /**
     * 是否添加了必备的请求参数
     */
    private boolean addMustRequestParams = false;

    /**
     * 是否已初始化
     */
    private boolean inited = false;

    /**
     * 插件内置支付通道是否为合法的支付通道标记符
     */
    private boolean legalPayChannelType = false;

    /**
     * 支付宝是否内置
     */
    private boolean alipayPluginInstalled = true;

    /**
     * 百度钱包是否内置
     */
    private boolean baiduPayPluginInstalled = true;

    /**
     * qq钱包是否内置
     */
    private boolean qqPayPluginInstalled = true;

    /**
     * 银联钱包是否内置
     */
    private boolean upmpPayPluginInstalled = true;

    /**
     * 微信wap是否内置
     */
    private boolean wechatWapPluginInstalled = true;

    /**
     * 微信插件是否内置
     */
    private boolean wechatPluginPluginInstalled = true;

    /**
     * 视图插件是否内置
     */
    private boolean viewPluginInstalled = true;

    /**
     * 插件是否已经启动
     */
    private boolean pluginStarted = false;

    /**
     * 微信支付版本是否支持
     */
    private boolean wechatPaySupportVersion = false;

    /**
     * 微信是否已安装
     */
    private boolean wechatInstalled = false;

    /**
     * QQ支付版本是否支持
     */
    private boolean qqPaySupportVersion = false;

    /**
     * QQ钱包是否已安装
     */
    private boolean qqPayInstalled = false;

    /**
     * 微信插件支付版本是否支持
     */
    private boolean wechatPluginPaySupportVersion = false;

    /**
     * native库是否已加载
     */
    private boolean soLibraryLoaded = false;

    /**
     * 是否检测用户客户端的支持情况（默认进行检测）
     */
    private boolean checkClient = true;

    /**
     * 小程序环境标记
     */
    private int miniProgramEnvFlag;

    /**
     * 内部页面主题
     */
    private int innerActivityTheme;

    /**
     * 支付方式选择页面主题
     */
    private int payMethodActivityTheme;

    /**
     * 获取单例
     * @return
     */
    public static MessageCache getInstance() {
        // Returns the instance created when MessageCacheHolder was first initialized, so every
        // caller reads and writes the same fields.
        return MessageCacheHolder.getInstance();
    }

    /**
     * 清除订单相关的缓存数据
     */
    public void clearAll() {
        // Clears the order number, signature, request parameters, device info and plugin
        // presenter, but leaves the context, merchant activity, listener, loading view and all
        // flags in place; pair it with onActivityDestroy to drop those as well.
        nowPayOrderNo = null;
        orderSysReserveSign = null;
        requestParams = null;
        deviceInfo = null;
        pluginActivity = null;
        // System.gc only requests a collection; nulling the fields above is what lets those
        // objects be collected.
        System.gc();
    }

    public String getApiVersion() {
        // Null until setApiVersion is called; neither clear method resets it.
        return apiVersion;
    }

    public Context getContext() {
        // Null before setContext and again after onActivityDestroy, so callers that reach it after
        // a page is torn down must handle null.
        return context;
    }

    public String getDeviceInfo() {
        // Null after either clearAll or onActivityDestroy.
        return deviceInfo;
    }

    public int getInnerActivityTheme() {
        // Returns 0 until setInnerActivityTheme is called; the pay method theme and the mini
        // program flag share that default.
        return innerActivityTheme;
    }

    public Activity getMerchantCallResultActivity() {
        // Null after onActivityDestroy; clearAll leaves it untouched.
        return merchantCallResultActivity;
    }

    public ReceivePayResult getMerchantCallResultReceive() {
        // Null after onActivityDestroy; clearAll leaves it untouched, so it can outlive a finished
        // order.
        return merchantCallResultReceive;
    }

    public BramelioLoading getMhtLoading() {
        // Null after onActivityDestroy; clearAll keeps it.
        return mhtLoading;
    }

    public int getMiniProgramEnvFlag() {
        return miniProgramEnvFlag;
    }

    public String getNowPayOrderNo() {
        // Null until setNowPayOrderNo and again after clearAll; onActivityDestroy keeps it.
        return nowPayOrderNo;
    }

    public String getOrderSysReserveSign() {
        // Cleared together with the order number by clearAll only.
        return orderSysReserveSign;
    }

    public int getPayMethodActivityTheme() {
        return payMethodActivityTheme;
    }

    public BasePresenter getPluginActivity() {
        // Null after clearAll; onActivityDestroy keeps it, so the presenter can outlive the page
        // teardown.
        return pluginActivity;
    }

    public RequestParams getRequestParams() {
        // Null after either clear method.
        return requestParams;
    }

    public boolean isAddAllPermission() {
        // False until set; no clear method resets it.
        return addAllPermission;
    }

    public boolean isAddMustRequestParams() {
        return addMustRequestParams;
    }

    public boolean isAlipayPluginInstalled() {
        // True by default, like the other bundled-plugin flags, until a caller stores false.
        return alipayPluginInstalled;
    }

    public boolean isBaiduPayPluginInstalled() {
        return baiduPayPluginInstalled;
    }

    public boolean isCheckClient() {
        // True by default, so the client check stays on unless setCheckClient(false) is called.
        return checkClient;
    }

    public boolean isInited() {
        // False until setInitedFlag(true); neither clear method resets it, so it stays true across
        // orders.
        return inited;
    }

    public boolean isLegalPayChannelType() {
        return legalPayChannelType;
    }

    public boolean isMainThread() {
        return mainThread;
    }

    public boolean isPluginStarted() {
        // Changed only through setPluginStarted; it is not reset by either clear method.
        return pluginStarted;
    }

    public boolean isQqPayInstalled() {
        return qqPayInstalled;
    }

    public boolean isQqPayPluginInstalled() {
        return qqPayPluginInstalled;
    }

    public boolean isQqPaySupportVersion() {
        return qqPaySupportVersion;
    }

    public boolean isSoLibraryLoaded() {
        // Reflects only what setSoLibraryLoaded last stored; nothing here checks the library
        // itself.
        return soLibraryLoaded;
    }

    public boolean isUpmpPayPluginInstalled() {
        return upmpPayPluginInstalled;
    }

    public boolean isUsePreSignTools() {
        return usePreSignTools;
    }

    public boolean isViewPluginInstalled() {
        return viewPluginInstalled;
    }

    public boolean isWechatInstalled() {
        return wechatInstalled;
    }

    public boolean isWechatPaySupportVersion() {
        return wechatPaySupportVersion;
    }

    public boolean isWechatPluginPaySupportVersion() {
        return wechatPluginPaySupportVersion;
    }

    public boolean isWechatPluginPluginInstalled() {
        return wechatPluginPluginInstalled;
    }

    public boolean isWechatWapPluginInstalled() {
        return wechatWapPluginInstalled;
    }

    /**
     * 页面销毁时清除持有的引用
     */
    public void onActivityDestroy() {
        // Drops the merchant activity, context, loading view, device info, result listener and
        // request parameters, while the order number, signature and presenter survive; call
        // clearAll too to drop those.
        merchantCallResultActivity = null;
        context = null;
        mhtLoading = null;
        deviceInfo = null;
        merchantCallResultReceive = null;
        requestParams = null;
        System.gc();
    }

    /**
     * Returns this so flag setters can be chained, e.g.
     * getInstance().setAddAllPermissionFlag(true).setAddMustRequestParamsFlag(true).
     */
    public MessageCache setAddAllPermissionFlag(boolean addAllPermission) {
        this.addAllPermission = addAllPermission;
        return this;
    }

    public MessageCache setAddMustRequestParamsFlag(boolean addMustRequestParams) {
        this.addMustRequestParams = addMustRequestParams;
        return this;
    }

    /**
     * Returns void, unlike the setters that return this, so it can only end a chain.
     */
    public void setAlipayPluginInstalledFlag(boolean alipayPluginInstalled) {
        this.alipayPluginInstalled = alipayPluginInstalled;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setBaiduPayPluginInstalledFlag(boolean baiduPayPluginInstalled) {
        this.baiduPayPluginInstalled = baiduPayPluginInstalled;
    }

    public void setCheckClient(boolean checkClient) {
        this.checkClient = checkClient;
    }

    /**
     * Must be called again after onActivityDestroy, which nulls the context.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * Chainable; the value holds until set again, because neither clear method touches it.
     */
    public MessageCache setInitedFlag(boolean inited) {
        this.inited = inited;
        return this;
    }

    public void setInnerActivityTheme(int innerActivityTheme) {
        this.innerActivityTheme = innerActivityTheme;
    }

    public MessageCache setLegalPayChannelTypeFlag(boolean legalPayChannelType) {
        this.legalPayChannelType = legalPayChannelType;
        return this;
    }

    public MessageCache setMainThreadFlag(boolean mainThread) {
        this.mainThread = mainThread;
        return this;
    }

    /**
     * Cleared by onActivityDestroy, so it has to be set again for each merchant page.
     */
    public MessageCache setMerchantCallResultActivity(Activity merchantCallResultActivity) {
        this.merchantCallResultActivity = merchantCallResultActivity;
        return this;
    }

    public MessageCache setMerchantCallResultReceive(ReceivePayResult merchantCallResultReceive) {
        this.merchantCallResultReceive = merchantCallResultReceive;
        return this;
    }

    /**
     * Cleared by onActivityDestroy only, so a new loading view is needed for each page.
     */
    public void setMhtLoading(BramelioLoading mhtLoading) {
        this.mhtLoading = mhtLoading;
    }

    public void setMiniProgramEnvFlag(int miniProgramEnvFlag) {
        this.miniProgramEnvFlag = miniProgramEnvFlag;
    }

    /**
     * Cleared by clearAll, so it is set again for the next order.
     */
    public MessageCache setNowPayOrderNo(String nowPayOrderNo) {
        this.nowPayOrderNo = nowPayOrderNo;
        return this;
    }

    public MessageCache setOrderSysReserveSign(String orderSysReserveSign) {
        this.orderSysReserveSign = orderSysReserveSign;
        return this;
    }

    public void setPayMethodActivityTheme(int payMethodActivityTheme) {
        this.payMethodActivityTheme = payMethodActivityTheme;
    }

    /**
     * Kept through onActivityDestroy and cleared only by clearAll.
     */
    public void setPluginActivity(BasePresenter pluginActivity) {
        this.pluginActivity = pluginActivity;
    }

    public void setPluginStarted(boolean pluginStarted) {
        this.pluginStarted = pluginStarted;
    }

    public void setQqPayInstalledFlag(boolean qqPayInstalled) {
        this.qqPayInstalled = qqPayInstalled;
    }

    public void setQqPayPluginInstalledFlag(boolean qqPayPluginInstalled) {
        this.qqPayPluginInstalled = qqPayPluginInstalled;
    }

    public void setQqPaySupportVersionFlag(boolean qqPaySupportVersion) {
        this.qqPaySupportVersion = qqPaySupportVersion;
    }

    /**
     * Cleared by both clearAll and onActivityDestroy.
     */
    public void setRequestParams(RequestParams requestParams) {
        this.requestParams = requestParams;
    }

    public void setSoLibraryLoaded(boolean soLibraryLoaded) {
        this.soLibraryLoaded = soLibraryLoaded;
    }

    public void setUpmpPayPluginInstalledFlag(boolean upmpPayPluginInstalled) {
        this.upmpPayPluginInstalled = upmpPayPluginInstalled;
    }

    public void setUsePreSignToolsFlag(boolean usePreSignTools) {
        this.usePreSignTools = usePreSignTools;
    }

    public void setViewPluginInstalled(boolean viewPluginInstalled) {
        this.viewPluginInstalled = viewPluginInstalled;
    }

    public void setWechatInstalledFlag(boolean wechatInstalled) {
        this.wechatInstalled = wechatInstalled;
    }

    /**
     * Chainable, although the related QQ and plugin version setters are void.
     */
    public MessageCache setWechatPaySupportVersionFlag(boolean wechatPaySupportVersion) {
        this.wechatPaySupportVersion = wechatPaySupportVersion;
        return this;
    }

    public void setWechatPluginPaySupportVersionFlag(boolean wechatPluginPaySupportVersion) {
        this.wechatPluginPaySupportVersion = wechatPluginPaySupportVersion;
    }

    public void setWechatPluginPluginInstalledFlag(boolean wechatPluginPluginInstalled) {
        this.wechatPluginPluginInstalled = wechatPluginPluginInstalled;
    }

    public void setWechatWapPluginInstalledFlag(boolean wechatWapPluginInstalled) {
        // Like the other bundled-plugin setters, this overrides a default of true.
        this.wechatWapPluginInstalled = wechatWapPluginInstalled;
    }
}
