/*
 * Base for the plugin's models. Each request method takes a message built by the shared
 * IPPackDataManager, or for toSK001 a JSON object built here from a form string. It dispatches
 * that message to the remote service under a function code, through this model's own TaskManager.
 * Answers arrive through taskCallBack, which subclasses implement. Requests that show progress
 * pass the model's loading view, while the trade-status queries pass null.
 */
package com.bramelio.plugin.model;

import com.bramelio.plugin.conf.code.FUNCODE_CODE;
import com.bramelio.plugin.conf.code.SERVICE_CODE;
import com.bramelio.plugin.log.LogUtils;
import com.bramelio.plugin.manager.task.TaskManager;
import com.bramelio.plugin.manager.pack.IPPackDataManager;
import com.bramelio.plugin.model.impl.Model;
import com.bramelio.plugin.presenter.impl.Presenter;
import com.bramelio.plugin.utils.StringCodec;
import com.bramelio.plugin.view.BramelioLoading;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * model层实现基类<br>
 */
public abstract class BaseModel implements Model {

    public Presenter visitor;
    public IPPackDataManager packManager = null;
    public TaskManager taskManager = null;
    public BramelioLoading loading;

    public BaseModel(Presenter visitor, BramelioLoading loading) {
        this.visitor = visitor;
        this.loading = loading;

        taskManager = new TaskManager((byte) 0);
        packManager = IPPackDataManager.getInstance();

        // Each model has its own TaskManager, so the answers to its requests come back to it and
        // not to a model built later; the pack manager is a shared singleton.
        this.taskManager.setModel(this);
    }

    /**
     * 订单初始化<br>
     */
    public void toB001(String reqMsg) {
        // The request body is built entirely by the shared pack manager from the merchant's
        // request message; this method only logs it and dispatches it under ORDER_INIT.
        String origStringData = packManager.packToB001InitPlugin(reqMsg);
        LogUtils.i("发送的原文:" + origStringData);

        taskManager.execute(SERVICE_CODE.REMOTE_SERVICE, FUNCODE_CODE.ORDER_INIT, loading, origStringData);
    }

    /**
     * 获取优惠领券码<br>
     */
    public void toB002(String appId, String nowPayOrderNo, String orderSysReserveSign, String payChannelType) {

        String origStringData = packManager.packToB002GetVoucher(appId, nowPayOrderNo, orderSysReserveSign, payChannelType);
        LogUtils.i("发送的原文:" + origStringData);

        taskManager.execute(SERVICE_CODE.REMOTE_SERVICE, FUNCODE_CODE.VOUCHER_GET, loading, origStringData);
    }

    /**
     * 查询交易状态<br>
     */
    public void toMQ001(String appId, String mhtOrderNo) {
        String origStringData = packManager.packToMQ001QueryTradeStatus(appId, mhtOrderNo);
        LogUtils.i("发送的原文:" + origStringData);

        taskManager.execute(SERVICE_CODE.REMOTE_SERVICE, FUNCODE_CODE.QUERY_TRADE_RESULT, null, origStringData);
    }

    /**
     * Splits on '&' into pairs and on the first '=' of each pair into key and value, keeping any
     * later '=' in the value: "a=1&b=x=y&c" gives {a=1, b=x=y, c=""}. A repeated key keeps its
     * last value. Any empty key makes the whole result null, as in "=1", "a=1&&b=2", a trailing
     * '&' or an empty string.
     */
    private static HashMap parseFormString(String formString, boolean bUrlDecode) {
        HashMap fillContent = new HashMap();
        char curChar;
        int nStrLen = formString.length();
        int i;
        StringBuilder strTemp = new StringBuilder();
        boolean bInKey = true;
        String strKey = null;

        for (i = 0; i < nStrLen; i++) {
            curChar = formString.charAt(i);
            switch (curChar) {
                case '&':
                    // 保存键值对
                    if (!putKeyValueToMap(strTemp, bInKey, strKey, fillContent, bUrlDecode)) {
                        return null;
                    }
                    // The previous pair's key stays in strKey, which does no harm because a pair
                    // without '=' takes its key from strTemp instead.
                    strTemp.setLength(0);
                    bInKey = true;
                    break;
                case '=':
                    if (bInKey) {
                        strKey = strTemp.toString();
                        strTemp.setLength(0);
                        bInKey = false;
                    } else {
                        strTemp.append(curChar);
                    }
                    break;
                default:
                    strTemp.append(curChar);
                    break;
            }
        }
        // 保存最后一个键值对
        if (!putKeyValueToMap(strTemp, bInKey, strKey, fillContent, bUrlDecode)) {
            return null;
        }
        return fillContent;
    }

    /**
     * A pair without '=' is stored with an empty value, and decoding applies only to values, never
     * to keys.
     */
    private static boolean putKeyValueToMap(StringBuilder strTemp, boolean bInKey, String strKey, Map mapFillContent, boolean bUrlDecode) {
        if (bInKey) {
            // 未匹配到"="，作为键处理
            strKey = strTemp.toString();
            if (strKey.length() == 0) {
                // 键不能为空
                return false;
            }
            mapFillContent.put(strKey, "");
        } else {
            if (strKey.length() == 0) {
                // 键不能为空
                return false;
            }
            if (bUrlDecode) {
                mapFillContent.put(strKey, StringCodec.decode(strTemp.toString()));
            } else {
                mapFillContent.put(strKey, strTemp.toString());
            }
        }
        return true;
    }
    public void toSK001(String formString){
        // Decoding is off, so values are sent exactly as they appear in the form string.
        HashMap params = parseFormString(formString, false);
        // A form the parser rejects goes out empty, so the gateway's error reaches the merchant.
        JSONObject jsonObject = new JSONObject(params == null ? new HashMap() : params);

        // Unlike the other requests, the body here is the form turned into JSON by this class
        // rather than a pack-manager message, and it is not logged before sending.
        taskManager.execute(SERVICE_CODE.REMOTE_SERVICE, FUNCODE_CODE.SK001, loading, jsonObject.toString());

    }
    public void toSK003(String appId, String mhtOrderNo) {
        String origStringData = packManager.packToSK003QueryTradeStatus(appId, mhtOrderNo);
        LogUtils.i("发送的原文:" + origStringData);

        taskManager.execute(SERVICE_CODE.REMOTE_SERVICE, FUNCODE_CODE.QUERY_SK001_RESULT, null, origStringData);
    }
}
