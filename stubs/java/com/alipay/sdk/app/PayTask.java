// Stand-in for the Alipay SDK's PayTask (not served by Maven Central): checks the order string and answers unpaid unless a test set another status.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static volatile String resultStatus = "6001";

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Test hook: the status the next payments end with (9000 paid, 6001 cancelled, 4000 failed, ...).
     */
    public static void setResultStatus(String status) {
        resultStatus = status;
    }

    /**
     * Blocking pay call: the order string needs out_trade_no and sign.
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        // Parses the order but shows no payment screen and ignores isShowPayLoading. The status
        // comes from the static field, whereas Alipay's real PayTask reports what the user did in
        // Alipay.
        Map<String, String> order = new HashMap<String, String>();
        for (String pair : String.valueOf(orderInfo).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                order.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        Map<String, String> result = new HashMap<String, String>();
        if (activity == null || order.get("out_trade_no") == null || order.get("sign") == null) {
            result.put("resultStatus", "4000");
            result.put("memo", "order info invalid");
            result.put("result", "");
            return result;
        }
        String status = resultStatus;
        result.put("resultStatus", status);
        result.put("memo", "9000".equals(status) ? "" : "unpaid");
        result.put("result", "{\"out_trade_no\":\"" + order.get("out_trade_no") + "\",\"resultStatus\":\"" + status + "\"}");
        return result;
    }
}
