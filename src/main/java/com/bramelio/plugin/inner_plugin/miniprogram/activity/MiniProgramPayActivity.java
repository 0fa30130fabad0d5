/*
 * Launches a WeChat mini program to pay for an order and reports the outcome to the merchant.
 * onCreate reads the extras and registers the activity as the WeChat event handler. initData turns
 * the pay voucher into request parameters according to type "8" or "10", and bindView turns those
 * parameters into the launch request. The result comes back either through onResp, or through an
 * order query that the onResume watcher starts, which modelCallBack hands to
 * QueryResultTaskHandler. Every ending path reports to MerchantRouteManager, clears MessageCache
 * and finishes all presenters.
 */
package com.bramelio.plugin.inner_plugin.miniprogram.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.bramelio.plugin.conf.flags.BRAMELIO_ERROR_CODE;
import com.bramelio.plugin.core.task.dto.TaskMessage;
import com.bramelio.plugin.core.task.handle.BramelioTaskHandler;
import com.bramelio.plugin.inner_plugin.miniprogram.model.MiniProgramPayModel;
import com.bramelio.plugin.log.LogUtils;
import com.bramelio.plugin.manager.cache.MessageCache;
import com.bramelio.plugin.manager.route.MerchantRouteManager;
import com.bramelio.plugin.presenter.BasePresenter;
import com.bramelio.plugin.utils.StringUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ Description: 微信小程序支付
 *
 */
public class MiniProgramPayActivity extends BasePresenter implements IWXAPIEventHandler {
	private IWXAPI weApi = null;
	private MiniProgramPayModel model = null;

	private Bundle bundle = null;

	private String appId = null;// 支付相关参数
	private String mhtOrderNo = null;// 订单号

	/**
	 * Built in initData and changed in bindView, where the launch keys are swapped for appId and
	 * version, so that for type "8" what remains becomes the mini program's query string.
	 */
	private HashMap<String, String> reqParams = null;// 微信小程序请求参数
	/**
	 * Holds the same "appId" extra as appId; it is the value written into the mini program
	 * parameters.
	 */
	private String ipnAppId = null;
	private String type = null;

	// 内置插件运行标识
	private Boolean runInnerPluginFlag = false;
	/**
	 * Set by onResp and read by the onResume watcher thread, so the watcher can stop without
	 * querying.
	 */
	private Boolean wechatCalledFlag = false;

	/**
	 * Counts every onResume, and only even counts start the watcher. For example, the first resume
	 * gives 1 and starts nothing, then returning from WeChat gives 2 and starts a query.
	 */
	private int resumeCount = 0;

	@Override
	public void bindModel() {
		model = new MiniProgramPayModel(this, loading);
	}

	@Override
	public void bindView() {
		if (isFinishing()) return; // initData already reported a bad voucher
		// Without WeChat installed, the flow fails with PE007 before any theme or app registration
		// is applied.
		if (!weApi.isWXAppInstalled()) {
			MerchantRouteManager.getInstance().callMerchantFail(
					BRAMELIO_ERROR_CODE.PE007.name(),
					"微信 未安装");
			MessageCache.getInstance().clearAll();
			this.finishAllPresenter();
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int theme = MessageCache.getInstance().getInnerActivityTheme();
		// A theme of 0 means none is configured, so Theme_Holo_InputMethod is used instead.
		theme = theme == 0 ? android.R.style.Theme_Holo_InputMethod : theme;
		this.setTheme(theme);
		
		// initData has already failed the flow if wxAppId is absent, so the key is present here.
		weApi.registerApp(reqParams.get("wxAppId"));

		WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
		req.userName = reqParams.get("miniOriginalId");

		// These two keys configure the launch itself and are removed so they do not reach
		// buildReqForm.
		reqParams.remove("wxAppId");
		reqParams.remove("miniOriginalId");
		reqParams.put("appId", ipnAppId);
		if (
				!StringUtils.isBlank(MessageCache.getInstance().getApiVersion())
		){
			reqParams.put("version", MessageCache.getInstance().getApiVersion());
		}
		String path = null;
		//版本设置
		//0-正式版,1-预发布,2-开发版,默认产品版
		if (MessageCache.getInstance().getMiniProgramEnvFlag() == 2){
			//开发版
			req.miniprogramType = 2;
		} else if (MessageCache.getInstance().getMiniProgramEnvFlag() == 1) {
			//预发布
			req.miniprogramType = 1;
		} else {
			//正式版-默认
			req.miniprogramType = 0;
		}

		Log.d("bramelio", "MiniProgramPayActivity准备拉起小程序(MiniProgramEnvFlag:" + MessageCache.getInstance().getMiniProgramEnvFlag());

		// Type "8" builds the path from all remaining parameters, and type "10" takes miniPath
		// from the voucher as it is. Any other type leaves the path null.
		if (StringUtils.isEquals(type, "8")){
			String reqForm = model.buildReqForm(reqParams);
			LogUtils.d("bramelio", "MiniProgramPayActivity准备拉起小程序(reqForm:" + reqForm);
			path = "pages/ipaynowpay/ipaynowpay-hike/hike?" + reqForm;
			req.path = path;
		} else if (StringUtils.isEquals(type, "10")){
			path = reqParams.get("miniPath");
			req.path = path;
		}
		Log.d("bramelio", "MiniProgramPayActivity准备拉起小程序(path:" + path);
		loading.dismiss();
		// The sendReq result is only logged, and the flag below is set even when it returns false.
		Log.d("bramelio", "MiniProgramPayActivity准备拉起小程序(sendResult:" + weApi.sendReq(req));
		// From here on, even-numbered resumes start the result watcher.
		runInnerPluginFlag = true;
	}

	@Override
	public void initData() {

		appId = bundle.getString("appId");
		mhtOrderNo = bundle.getString("mhtOrderNo");

		// With no payVoucher, or with a type other than "8" or "10", reqParams stays null and the
		// PE005 branch below runs.
		if (bundle.containsKey("payVoucher")) {

			if (StringUtils.isEquals(type, "8")){
				reqParams = model.parsePayVoucher(bundle.getString("payVoucher"));
			} else if (StringUtils.isEquals(type, "10")){
				reqParams = model.parseCumsPayVoucher(bundle.getString("payVoucher"));
			}
			Log.d("bramelio", "MiniProgramPayActivity准备拉起小程序(payVoucher:" + reqParams);
		}
		if (null == reqParams) {
			MerchantRouteManager.getInstance().callMerchantFail(
					BRAMELIO_ERROR_CODE.PE005.name(),
					BRAMELIO_ERROR_CODE.PE005.getErrorMsg());
			MessageCache.getInstance().clearAll();
			this.finishAllPresenter();
		}else if (!reqParams.containsKey("wxAppId")){
			MerchantRouteManager.getInstance().callMerchantFail(
					BRAMELIO_ERROR_CODE.PE011.name(),
					BRAMELIO_ERROR_CODE.PE011.getErrorMsg());
			MessageCache.getInstance().clearAll();
			this.finishAllPresenter();
		}
	}

	@Override
	public void modelCallBack(TaskMessage message) {
		// Only query results are handled, and every other funcode is ignored.
		switch (message.funcode) {

		case QUERY_SK001_RESULT:

			LogUtils.i("message = " + message.toString());
			QueryResultTaskHandler queryResultTaskHandler = new QueryResultTaskHandler();
			queryResultTaskHandler.handleTaskResult(message);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bundle = this.getIntent().getExtras();
		// The API is created with a null app id, and bindView registers the real one later.
		weApi = WXAPIFactory.createWXAPI(this, null);
		ipnAppId = bundle.getString("appId");
		type = bundle.getString("type");
		// If the starting intent carries a WeChat response, it is dispatched to onResp at this
		// point.
		weApi.handleIntent(this.getIntent(), this);
		Log.d("bramelio","MiniProgramPayActivity准备拉起小程序(appid:" + ipnAppId);
		init();

	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see the new intent, and handleIntent routes
		// WeChat's launch response to onResp.
		setIntent(intent);
		weApi.handleIntent(intent, this);
	}

	@Override
	public void onResume() {
		super.onResume();

		resumeCount++;

		if (runInnerPluginFlag && resumeCount % 2 == 0) {
			final Date curDate = new Date(System.currentTimeMillis());
			// The thread busy-polls for up to 300 ms. If onResp sets wechatCalledFlag first, it
			// exits without a query. Otherwise, for example when nothing has arrived by 300 ms, it
			// starts toSK003 for the order.
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean waiting = true;

					while (waiting) {
						Date date = new Date(System.currentTimeMillis());
						long diff = date.getTime() - curDate.getTime();
						if (diff >= 300) {
							model.toSK003(appId, mhtOrderNo);
							break;
						} else {
							if (wechatCalledFlag) {
								waiting = false;
							}
						}
					}
				}
			}).start();
		}
	}

	@Override
	public void onReq(BaseReq req) {

	}

	/**
	 * @ Description： 接收拉起小程序返回的信息
	 */
	@Override
	public void onResp(BaseResp resp) {

		LogUtils.d(resp);
		
		// Responses of any other type skip parsing but still reach the cleanup and finish below.
		if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
			Log.d("bramelio", "MiniProgramPayActivity接收小程序回调信息");
			wechatCalledFlag = true;
			String extMsg = ((WXLaunchMiniProgram.Resp) resp).extMsg;
			try {
				JSONObject jsonObject = new JSONObject(extMsg);
				// For type "8", payResult "fail" reports PE015 with errorMsg and "success" reports
				// success. Any other value counts as a cancel.
				if (StringUtils.isEquals(type, "8")) {
					String payResult = jsonObject.getString("payResult");
					if (StringUtils.isEquals(payResult, "fail")) {
						String errorMsg = jsonObject.getString("errorMsg");
						MerchantRouteManager.getInstance().callMerchantFail(
								BRAMELIO_ERROR_CODE.PE015.name(), errorMsg);
					} else if (StringUtils.isEquals(payResult, "success")) {
						MerchantRouteManager.getInstance().callMerchantSuccess();
					} else {
						MerchantRouteManager.getInstance().callMerchantCancel();
					}
				} else if (StringUtils.isEquals(type, "10")) {
					// For type "10", errCode "0000" means success and "1000" means cancel. Any
					// other code fails with errStr as the message.
					String errCode = jsonObject.getString("errCode");
					if (StringUtils.isEquals(errCode, "0000")) {
						MerchantRouteManager.getInstance().callMerchantSuccess();
					} else if (StringUtils.isEquals(errCode, "1000")) {
						MerchantRouteManager.getInstance().callMerchantCancel();
					} else {
						String errStr = jsonObject.getString("errStr");
						MerchantRouteManager.getInstance().callMerchantFail(
								BRAMELIO_ERROR_CODE.PE015.name(), errStr);
					}
				}
			} catch (JSONException e) {
				// getString throws when a key is missing, so a missing field is reported as a
				// throwable rather than as a result.
				MerchantRouteManager.getInstance().callMerchantThrowable(e);
				e.printStackTrace();
			}
		}

		Log.d("bramelio", "MiniProgramPayActivity接收微信响应完毕");
		// This cleanup runs after every response, whether parsed or not.
		MessageCache.getInstance().clearAll();
		this.finishAllPresenter();
	}

	@Override
	public void releaseViewResource() {

	}

	/**
	 * @ Description： 查询订单结果的任务实现
	 */
	public class QueryResultTaskHandler extends BramelioTaskHandler {

		@Override
		public void handleSuccess(TaskMessage message) {
			LogUtils.i("handleSuccess");

			// A001 means success and A003 or A004 count as a cancel. Any other status, including a
			// missing one, reports unknown.
			String tradeStatus = (String) message.mask.get("tradeStatus");

			if ("A001".equals(tradeStatus)) { // 支付成功
				closeLoadingAndDialog();
				MerchantRouteManager.getInstance().callMerchantSuccess();
				finishAllPresenter();
				MessageCache.getInstance().clearAll();
			} else if ("A003".equals(tradeStatus) || "A004".equals(tradeStatus)) {
				closeLoadingAndDialog();
				MerchantRouteManager.getInstance().callMerchantCancel();
				finishAllPresenter();
				MessageCache.getInstance().clearAll();
			} else {
				closeLoadingAndDialog();
				MerchantRouteManager.getInstance().callMerchantUnknown(
						"查询失败");
				finishAllPresenter();
				MessageCache.getInstance().clearAll();
			}
		}

		@Override
		public void handleError(TaskMessage message) {
			closeLoadingAndDialog();
			// The server's own errorCode and respMsg are passed through to the merchant unchanged.
			MerchantRouteManager.getInstance().callMerchantFail(
					message.errorCode, message.respMsg);
			finishAllPresenter();
			MessageCache.getInstance().clearAll();
		}

		@Override
		public void handleNetTimeOutError(TaskMessage message) {
			LogUtils.i("查询超时");
			closeLoadingAndDialog();
			// A timed-out query is reported as a PE002 failure, not as unknown.
			MerchantRouteManager.getInstance().callMerchantFail(
					BRAMELIO_ERROR_CODE.PE002.name(), "微信交易查询超时");
			finishAllPresenter();
			MessageCache.getInstance().clearAll();
		}

	}

	private void closeLoadingAndDialog() {
		// Only the loading view is dismissed, and only when it exists.
		if (loading != null) {
			loading.dismiss();
			LogUtils.i("微信通知进度条结束");
		}
	}

}
