/*
 * Builds the JSON request bodies that ServiceTask posts. Each pack method hands its function code
 * and field pairs to pack. The single instance is reached through getInstance, which delegates to
 * PackDataManagerHolder.
 */
package com.bramelio.plugin.manager.pack;

import com.bramelio.plugin.conf.code.FUNCODE_CODE;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 请求报文组装管理器(单例类)，每个报文都是带功能码的JSON
 */
public class IPPackDataManager {

    private IPPackDataManager() {
    }

    /**
     * 供单例内部类创建实例
     * @param manager 占位参数
     */
    public IPPackDataManager(IPPackDataManager manager) {
        // The argument is ignored; this only delegates to the private constructor.
        this();
    }

    public static IPPackDataManager getInstance() {
        return PackDataManagerHolder.getInstance();
    }

    /**
     * 订单初始化报文，reqMsg为商户的预签名订单串
     */
    public String packToB001InitPlugin(String reqMsg) {
        return pack(FUNCODE_CODE.ORDER_INIT, "reqMsg", reqMsg);
    }

    public String packToB002GetVoucher(String appId, String nowPayOrderNo, String orderSysReserveSign, String payChannelType) {
        return pack(FUNCODE_CODE.VOUCHER_GET, "appId", appId, "nowPayOrderNo", nowPayOrderNo,
                "orderSysReserveSign", orderSysReserveSign, "payChannelType", payChannelType);
    }

    public String packToMQ001QueryTradeStatus(String appId, String mhtOrderNo) {
        return pack(FUNCODE_CODE.QUERY_TRADE_RESULT, "appId", appId, "mhtOrderNo", mhtOrderNo);
    }

    public String packToSK003QueryTradeStatus(String appId, String mhtOrderNo) {
        return pack(FUNCODE_CODE.QUERY_SK001_RESULT, "appId", appId, "mhtOrderNo", mhtOrderNo);
    }

    /**
     * keyValues must alternate key and value and have even length, otherwise reading the last
     * value throws ArrayIndexOutOfBoundsException. The LinkedHashMap keeps funcode first and the
     * fields in the order given. For example, packToMQ001QueryTradeStatus("a","o") gives
     * {"funcode":"MQ001","appId":"a","mhtOrderNo":"o"}.
     */
    private static String pack(FUNCODE_CODE funcode, String... keyValues) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("funcode", funcode.getCode());
        for (int i = 0; i < keyValues.length; i += 2) {
            fields.put(keyValues[i], keyValues[i + 1]);
        }
        return new JSONObject(fields).toString();
    }
}
