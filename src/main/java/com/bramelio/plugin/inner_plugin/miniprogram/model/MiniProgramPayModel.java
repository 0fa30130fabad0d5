/*
 * Turns a parameter map into a key=value form string and turns JSON payment vouchers into string
 * maps that the mini-program payment flow reads. Both voucher parsers fill the same wxAppId and
 * miniOriginalId keys, so callers can read either result the same way. A parse failure is passed
 * to the merchant throwable callback, and the parser returns null instead of a partial map. Task
 * results are handed back to the bound visitor.
 */
package com.bramelio.plugin.inner_plugin.miniprogram.model;

import com.bramelio.plugin.core.task.dto.TaskMessage;
import com.bramelio.plugin.manager.route.MerchantRouteManager;
import com.bramelio.plugin.model.BaseModel;
import com.bramelio.plugin.presenter.impl.Presenter;
import com.bramelio.plugin.view.BramelioLoading;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 微信小程序支付模型
 */
public class MiniProgramPayModel extends BaseModel {


    public MiniProgramPayModel(Presenter presenter, BramelioLoading loading) {
        super(presenter, loading);
    }


    /**
     * 这里是将MAP数据拼接成键值对对形式
     */
    public String buildReqForm(HashMap<String, String> params) {
        // Keys and values are appended without URL encoding, in the map's iteration order, each
        // followed by "&".
        StringBuilder reqFormBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            reqFormBuilder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        // Drops the final "&", so {a=1, b=2} yields "a=1&b=2" in either order. The map must be
        // non-empty: an empty map leaves the length at 0, and substring(0, -1) then throws
        // StringIndexOutOfBoundsException.
        return reqFormBuilder.substring(0, reqFormBuilder.length() - 1);
    }


    /**
     * 解析本支付取得的凭证
     */
    public HashMap<String, String> parsePayVoucher(String payVoucher) {
        HashMap<String, String> stringHashMap = null;
        try {
            JSONObject jsonObject = new JSONObject(payVoucher);
            stringHashMap = new HashMap<>(jsonObject.length());
            // getString throws JSONException when a key is missing, so all four keys must be
            // present for a map to be returned.
            stringHashMap.put("wxAppId", jsonObject.getString("wxAppId"));
            stringHashMap.put("prepayId", jsonObject.getString("prepayId"));
            stringHashMap.put("sign", jsonObject.getString("sign"));
            stringHashMap.put("miniOriginalId", jsonObject.getString("miniOriginalId"));
        } catch (JSONException e) {
            MerchantRouteManager.getInstance().callMerchantThrowable(e);
            return null;
        }
        return stringHashMap;
    }

    /**
     * 解析本支付取得的凭证
     */
    public HashMap<String, String> parseCumsPayVoucher(String payVoucher) {
        HashMap<String, String> stringHashMap = null;
        try {
            JSONObject jsonObject = new JSONObject(payVoucher);
            stringHashMap = new HashMap<>(jsonObject.length());
            // The source keys appId and miniUser are renamed to wxAppId and miniOriginalId, so
            // this result matches the keys of parsePayVoucher.
            stringHashMap.put("wxAppId", jsonObject.getString("appId"));
            stringHashMap.put("miniOriginalId", jsonObject.getString("miniUser"));
            stringHashMap.put("miniPath", jsonObject.getString("miniPath"));
        } catch (JSONException e) {
            MerchantRouteManager.getInstance().callMerchantThrowable(e);
            return null;
        }
        return stringHashMap;
    }


    /**
     * 任务回调接口实现
     *
     * @param message
     */
    @Override
    public void taskCallBack(TaskMessage message) {
        // Without a bound visitor the message is dropped.
        if (visitor != null) {
            visitor.modelCallBack(message);
        }
    }
}
