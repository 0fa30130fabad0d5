/*
 * Passes each task result straight to the presenter given at construction. It also turns results
 * reported by two payment SDKs into maps with the same respCode, errorCode and respMsg keys that
 * MerchantRouteManager sends as extras. Both parsers map a status to success, fail, cancel or
 * unknown. Fail and unknown also carry an errorCode name and respMsg from BRAMELIO_ERROR_CODE,
 * while success and cancel carry respCode alone.
 */
package com.bramelio.plugin.model;

import android.text.TextUtils;

import com.bramelio.plugin.conf.flags.CALLMHT_STATUS_CODE;
import com.bramelio.plugin.conf.flags.BRAMELIO_ERROR_CODE;
import com.bramelio.plugin.core.task.dto.TaskMessage;
import com.bramelio.plugin.log.LogUtils;
import com.bramelio.plugin.presenter.impl.Presenter;
import com.bramelio.plugin.view.BramelioLoading;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PayMethodModel extends BaseModel {

    public PayMethodModel(Presenter visitor, BramelioLoading loading) {
        super(visitor, loading);
    }

    @Override
    public void taskCallBack(TaskMessage message) {
        // Every task result, whatever its function code, goes to the presenter unchanged; the
        // presenter decides what it means.
        visitor.modelCallBack(message);
    }

    /**
     * 解析支付宝返回<br>
     */
    public static HashMap parseAliPayResult(Map map) {
        LogUtils.i(map);
        // The map is logged before this check, and a null map yields null rather than a map with
        // an unknown respCode.
        if(map==null)return null;

        HashMap resMap = new HashMap();
        // A map without resultStatus keeps "0", which falls to the default branch: unknown with
        // PE010.
        String resultStatus ="0";
        for(String key : (Set<String>) map.keySet()){
            if(TextUtils.equals(key, "resultStatus")){
                // The value must be a String holding an integer; anything else fails with
                // ClassCastException here or NumberFormatException at the switch.
                resultStatus = (String) map.get(key);
            }else if(TextUtils.equals(key, "result")){
                map.get(key);
            }else if(TextUtils.equals(key, "memo")){
                map.get(key);
            }
        }


        // Example: "9000" gives success and "6001" cancel. "8000" and "4000" both fail with PE004,
        // "6002" fails with PE002, and a status such as "5000" is unknown with PE010.
        switch (Integer.valueOf(resultStatus)) {
            case 9000: {
                // 支付成功
                resMap.put("respCode", CALLMHT_STATUS_CODE.CALL_MHT_SUCCESS.getCode());
                break;
            }
            case 8000: {
                resMap.put("respCode", CALLMHT_STATUS_CODE.CALL_MHT_FAIL.getCode());
                resMap.put("errorCode", BRAMELIO_ERROR_CODE.PE004.name());
                resMap.put("respMsg", BRAMELIO_ERROR_CODE.PE004.getErrorMsg());
                break;
            }
            case 6002: {
                resMap.put("respCode", CALLMHT_STATUS_CODE.CALL_MHT_FAIL.getCode());
                resMap.put("errorCode", BRAMELIO_ERROR_CODE.PE002.name());
                resMap.put("respMsg", BRAMELIO_ERROR_CODE.PE002.getErrorMsg());
                break;
            }
            case 4000: {
                // 调用失败
                resMap.put("respCode", CALLMHT_STATUS_CODE.CALL_MHT_FAIL.getCode());
                resMap.put("errorCode", BRAMELIO_ERROR_CODE.PE004.name());
                resMap.put("respMsg", BRAMELIO_ERROR_CODE.PE004.getErrorMsg());
                break;
            }
            case 6001: {
                // 用户中途取消
                resMap.put("respCode", CALLMHT_STATUS_CODE.CALL_MHT_CANCEL.getCode());
                break;
            }
            default: {
                resMap.put("respCode", CALLMHT_STATUS_CODE.CALL_MHT_UNKNOWN.getCode());
                resMap.put("errorCode", BRAMELIO_ERROR_CODE.PE010.name());
                resMap.put("respMsg", BRAMELIO_ERROR_CODE.PE010.getErrorMsg());
                break;
            }

        }

        return resMap;

    }

    /**
     * 解析百度钱包返回<br>
     */
    public HashMap parseBaiduPayResult(int returnCode, String msg) {

        HashMap result = new HashMap();

        // Codes 2 and 7 both mean cancel. 1 fails with PE004, 3 with PE006 and 4 with PE010, so
        // PE010 appears under both a fail and an unknown respCode. Any other code, such as -1 or
        // 5, is unknown.
        if (returnCode == 0) {
            // 支付成功
            result.put("respCode", CALLMHT_STATUS_CODE.CALL_MHT_SUCCESS.getCode());
        } else if (returnCode == 1) {
            // 支付失败
            result.put("respCode", CALLMHT_STATUS_CODE.CALL_MHT_FAIL.getCode());
            result.put("errorCode", BRAMELIO_ERROR_CODE.PE004.name());
            result.put("respMsg", BRAMELIO_ERROR_CODE.PE004.getErrorMsg());
        } else if (returnCode == 2) {
            // 用户取消支付
            result.put("respCode", CALLMHT_STATUS_CODE.CALL_MHT_CANCEL.getCode());
        } else if (returnCode == 3) {
            result.put("respCode", CALLMHT_STATUS_CODE.CALL_MHT_FAIL.getCode());
            result.put("errorCode", BRAMELIO_ERROR_CODE.PE006.name());
            result.put("respMsg", BRAMELIO_ERROR_CODE.PE006.getErrorMsg());
        } else if (returnCode == 4) {
            result.put("respCode", CALLMHT_STATUS_CODE.CALL_MHT_FAIL.getCode());
            result.put("errorCode", BRAMELIO_ERROR_CODE.PE010.name());
            result.put("respMsg", BRAMELIO_ERROR_CODE.PE010.getErrorMsg());
        } else if (returnCode == 7) {
            // 用户取消支付
            result.put("respCode", CALLMHT_STATUS_CODE.CALL_MHT_CANCEL.getCode());
        } else {
            result.put("respCode", CALLMHT_STATUS_CODE.CALL_MHT_UNKNOWN.getCode());
            result.put("errorCode", BRAMELIO_ERROR_CODE.PE010.name());
            result.put("respMsg", BRAMELIO_ERROR_CODE.PE010.getErrorMsg());

        }

        return result;

    }

}
