/*
 * Reports a transaction's outcome to the merchant app over up to two channels registered in the
 * shared MessageCache. The first is a result activity, whose onActivityResult is invoked by
 * reflection with a respCode extra. The second is a receiver, which gets a ResponseParams through
 * onBramelioTransResult. Each of the four outcome methods notifies the activity first and then the
 * receiver, checking each for null on its own, so a merchant registered on both hears twice and
 * one registered on neither hears nothing. Reflection failures go to the receiver's onPluginError
 * through callMerchantThrowable.
 */
package com.bramelio.plugin.manager.route;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bramelio.plugin.conf.flags.CALLMHT_STATUS_CODE;
import com.bramelio.plugin.log.LogUtils;
import com.bramelio.plugin.manager.cache.MessageCache;
import com.bramelio.plugin.manager.route.dto.ResponseParams;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 接入方接口回调
 */
public class MerchantRouteManager {
    /**
     * Holds the cache singleton; its activity and receiver getters are queried afresh on every
     * notification, so whatever is registered at call time is what gets notified.
     */
    public MessageCache messageCache = MessageCache.getInstance();

    private MerchantRouteManager(){
    }

    /**
     * 供单例持有类创建实例
     */
    public MerchantRouteManager(MerchantRouteManager manager) {
        // The argument is never read, which lets the holder pass null; this only runs the private
        // constructor.
        this();
    }

    /**
     * The instance is created when MerchantRouteManagerHolder is first initialised, which the JVM
     * does once under its class-initialisation lock, so concurrent first calls share one manager.
     */
    public static MerchantRouteManager getInstance(){
        return MerchantRouteManagerHolder.getRouteManager();
    }

    /**
     * 交易成功<br>
     */
    public void callMerchantSuccess() {
        if (messageCache.getMerchantCallResultActivity() != null) {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("respCode", CALLMHT_STATUS_CODE.CALL_MHT_SUCCESS.getCode());
            resultIntent.putExtras(bundle);
            // All four outcomes use requestCode 0 and resultCode RESULT_FIRST_USER (not RESULT_OK),
            // so only the respCode extra tells them apart.
            callMerchantActivityResult(0, Activity.RESULT_FIRST_USER, resultIntent);
        }
        // The receiver gets the same respCode plus a fixed respMsg, whereas the Intent above
        // carries respCode alone.
        if (messageCache.getMerchantCallResultReceive() != null) {
            ResponseParams responseParams = new ResponseParams();
            responseParams.respCode = CALLMHT_STATUS_CODE.CALL_MHT_SUCCESS.getCode();
            responseParams.respMsg = "success";
            messageCache.getMerchantCallResultReceive().onBramelioTransResult(responseParams);
        }
    }

    /**
     * 支付失败完成交易<br>
     */
    public void callMerchantFail(String errorCode, String respMsg) {

        // errorCode and respMsg are passed through unchecked; a null argument becomes a null extra
        // and a null field rather than being omitted.
        if (messageCache.getMerchantCallResultActivity() != null) {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("respCode", CALLMHT_STATUS_CODE.CALL_MHT_FAIL.getCode());
            bundle.putString("errorCode", errorCode);
            bundle.putString("respMsg", respMsg);
            resultIntent.putExtras(bundle);
            callMerchantActivityResult(0, Activity.RESULT_FIRST_USER, resultIntent);
        }
        if (messageCache.getMerchantCallResultReceive() != null) {
            ResponseParams responseParams = new ResponseParams();
            responseParams.respCode = CALLMHT_STATUS_CODE.CALL_MHT_FAIL.getCode();
            responseParams.errorCode = errorCode;
            responseParams.respMsg = respMsg;
            messageCache.getMerchantCallResultReceive().onBramelioTransResult(responseParams);
        }

    }

    /**
     * 取消操作<br>
     */
    public void callMerchantCancel() {

        if (messageCache.getMerchantCallResultActivity() != null) {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("respCode", CALLMHT_STATUS_CODE.CALL_MHT_CANCEL.getCode());
            resultIntent.putExtras(bundle);
            callMerchantActivityResult(0, Activity.RESULT_FIRST_USER, resultIntent);
        }
        if (messageCache.getMerchantCallResultReceive() != null) {
            ResponseParams responseParams = new ResponseParams();
            responseParams.respCode = CALLMHT_STATUS_CODE.CALL_MHT_CANCEL.getCode();
            responseParams.respMsg = "cancel";
            messageCache.getMerchantCallResultReceive().onBramelioTransResult(responseParams);
        }

    }

    /**
     * 支付结果未知<br>
     */
    public void callMerchantUnknown(String respMsg) {

        // Unknown carries the caller's respMsg but, unlike failure, no errorCode on either
        // channel.
        if (messageCache.getMerchantCallResultActivity() != null) {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("respCode", CALLMHT_STATUS_CODE.CALL_MHT_UNKNOWN.getCode());
            bundle.putString("respMsg", respMsg);
            resultIntent.putExtras(bundle);
            callMerchantActivityResult(0, Activity.RESULT_FIRST_USER, resultIntent);
        }
        if (messageCache.getMerchantCallResultReceive() != null) {
            ResponseParams responseParams = new ResponseParams();
            responseParams.respCode = CALLMHT_STATUS_CODE.CALL_MHT_UNKNOWN.getCode();
            responseParams.respMsg = respMsg;
            messageCache.getMerchantCallResultReceive().onBramelioTransResult(responseParams);
        }

    }

    /**
     * 复用模板<br>
     */
    private void callMerchantActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Class<?> cls = messageCache.getMerchantCallResultActivity().getClass();
            // getDeclaredMethod sees only methods declared on one class, so the lookup walks up from
            // the activity's runtime class to the nearest class declaring onActivityResult; if none
            // below Activity declares it, NoSuchMethodException is raised.
            Method method = null;
            while (method == null) {
                try {
                    method = cls.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                } catch (NoSuchMethodException e) {
                    // The superclass is taken before the Activity test, so Activity itself is
                    // never searched. For example, take MyActivity extends BaseActivity extends
                    // Activity, where only BaseActivity overrides onActivityResult: the first
                    // lookup fails, cls becomes BaseActivity and the method is found. If
                    // BaseActivity does not override it either, cls becomes Activity and the
                    // exception is rethrown.
                    if ((cls = cls.getSuperclass()) == Activity.class) {
                        throw e;
                    }
                }
            }
            // onActivityResult is protected in Activity, and overrides usually are too, so calling
            // it from this package needs the access check lifted; otherwise invoke throws
            // IllegalAccessException.
            method.setAccessible(true); // 将私有方法设置为可调用的
            method.invoke(messageCache.getMerchantCallResultActivity(), requestCode, resultCode, data);
        } catch (NoSuchMethodException e) {
            // Failures are caught here rather than propagated, so the calling outcome method still
            // goes on to notify the receiver.
            MerchantRouteManager.getInstance().callMerchantThrowable(e);
            Log.e("bramelio", "未实现通知接口");
        } catch (IllegalAccessException e) {
            MerchantRouteManager.getInstance().callMerchantThrowable(e);
            LogUtils.e("通知接口:非法参数");
        } catch (IllegalArgumentException e) {
            MerchantRouteManager.getInstance().callMerchantThrowable(e);
            LogUtils.e("通知接口:非法参数");
        } catch (InvocationTargetException e) {
            // For an InvocationTargetException it is the wrapper, not the merchant's own exception
            // held as its cause, that reaches onPluginError.
            MerchantRouteManager.getInstance().callMerchantThrowable(e);
            LogUtils.e("通知接口:非法参数");
        }
    }

    public void callMerchantThrowable(Throwable e) {
        // A merchant that registered no receiver gets no error report.
        if (MessageCache.getInstance().getMerchantCallResultReceive() != null) {
            MessageCache.getInstance().getMerchantCallResultReceive().onPluginError(e);
        }
    }
}
