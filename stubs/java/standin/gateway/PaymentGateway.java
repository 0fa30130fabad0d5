// Stand-in for the payment gateway: plain HTTP on 127.0.0.1 (port chosen at start), orders kept in memory, unpaid unless a test marks them.
package standin.gateway;

import com.bramelio.plugin.conf.code.TRANS_TYPE;
import com.caldarex.msgchannel.utils.DigestUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /gateway?funcode=X with a JSON body. B001 and SK001 check the order (appId, mhtOrderNo,
 * payChannelType) and create it; B002 answers the Alipay voucher of an initialised order; SK001
 * answers tn and respOutputType for the channel (the order's outputType: 0 a scheme link, 1 a page
 * that redirects to it, 8 or 10 a WeChat mini-program voucher); MQ001 and SK003 answer the order's
 * tradeStatus (A002 unpaid, A001 paid, A003 cancelled). Errors answer errorCode and respMsg.
 */
public class PaymentGateway {

    private static final class Order {
        String appId;
        String mhtOrderNo;
        String payChannelType;
        String nowPayOrderNo;
        String sign;
        volatile String tradeStatus = "A002";
    }

    private final HttpServer server;
    private final Map<String, Order> orders = new ConcurrentHashMap<String, Order>();
    private final Map<String, JSONObject> lastRequests = new ConcurrentHashMap<String, JSONObject>();
    private final AtomicInteger sequence = new AtomicInteger();
    private volatile long stallMillis;

    public PaymentGateway() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gateway", this::gateway);
        server.createContext("/page/", this::page);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return base() + "/gateway";
    }

    public void close() {
        server.stop(0);
    }

    /** Test hook: answers come this much later (to pass the client's time-out). */
    public void stall(long millis) {
        stallMillis = millis;
    }

    /** Test hook: the user paid the order. */
    public void markPaid(String mhtOrderNo) {
        find(mhtOrderNo).tradeStatus = "A001";
    }

    /** Test hook: the user cancelled the order. */
    public void markCancelled(String mhtOrderNo) {
        find(mhtOrderNo).tradeStatus = "A003";
    }

    /** The last request body received for a function code. */
    public JSONObject lastRequest(String funcode) {
        return lastRequests.get(funcode);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private Order find(String mhtOrderNo) {
        for (Order order : orders.values()) {
            if (order.mhtOrderNo.equals(mhtOrderNo)) {
                return order;
            }
        }
        return null;
    }

    private void gateway(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String funcode = query != null && query.startsWith("funcode=") ? query.substring(8) : "";
        JSONObject answer;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            lastRequests.put(funcode, request);
            if (stallMillis > 0) {
                Thread.sleep(stallMillis);
            }
            answer = answer(funcode, request);
            answer.put("funcode", funcode);
        } catch (JSONException | InterruptedException e) {
            answer = error("G900", "bad request: " + e.getMessage());
        }
        send(exchange, 200, answer.toString(), null);
    }

    private JSONObject answer(String funcode, JSONObject request) throws JSONException {
        switch (funcode) {
            case "B001":
                return init(parseForm(request.optString("reqMsg")), false);
            case "SK001":
                Map<String, String> fields = new HashMap<String, String>();
                for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    fields.put(key, request.optString(key));
                }
                return init(fields, true);
            case "B002": {
                Order order = orders.get(request.optString("nowPayOrderNo"));
                if (order == null || !order.sign.equals(request.optString("orderSysReserveSign"))) {
                    return error("G002", "订单不存在或签名错误");
                }
                return new JSONObject().put("tn", "app_id=" + order.appId + "&out_trade_no="
                        + order.nowPayOrderNo + "&sign=" + order.sign);
            }
            case "MQ001":
            case "SK003": {
                Order order = find(request.optString("mhtOrderNo"));
                if (order == null || !order.appId.equals(request.optString("appId"))) {
                    return error("G003", "订单不存在");
                }
                return new JSONObject().put("tradeStatus", order.tradeStatus);
            }
            default:
                return error("G901", "unknown funcode " + funcode);
        }
    }

    private JSONObject init(Map<String, String> form, boolean sk001) throws JSONException {
        for (String key : new String[]{"appId", "mhtOrderNo", "payChannelType"}) {
            if (form.get(key) == null || form.get(key).isEmpty()) {
                return error("G001", "订单缺少" + key);
            }
        }
        Order order = new Order();
        order.appId = form.get("appId");
        order.mhtOrderNo = form.get("mhtOrderNo");
        order.payChannelType = form.get("payChannelType");
        order.nowPayOrderNo = "NP" + System.currentTimeMillis() + sequence.incrementAndGet();
        order.sign = DigestUtils.md5Hex(order.appId + "|" + order.mhtOrderNo + "|" + order.nowPayOrderNo);
        orders.put(order.nowPayOrderNo, order);
        if (!sk001) {
            return new JSONObject().put("nowPayOrderNo", order.nowPayOrderNo)
                    .put("orderSysReserveSign", order.sign);
        }
        String outputType = form.containsKey("outputType") ? form.get("outputType") : "0";
        String tn;
        boolean wechat = TRANS_TYPE.WECHAT_WAPORBANK_PAY.getCode().equals(order.payChannelType);
        if (wechat && "8".equals(outputType)) {
            tn = new JSONObject().put("wxAppId", "wx" + order.appId).put("prepayId", "prepay" + order.nowPayOrderNo)
                    .put("sign", order.sign).put("miniOriginalId", "gh_" + order.appId).toString();
        } else if (wechat && "10".equals(outputType)) {
            tn = new JSONObject().put("appId", "wx" + order.appId).put("miniUser", "gh_" + order.appId)
                    .put("miniPath", "pages/pay/index?orderNo=" + order.nowPayOrderNo).toString();
        } else if ("1".equals(outputType)) {
            tn = base() + "/page/" + order.nowPayOrderNo;
        } else {
            tn = link(order);
        }
        return new JSONObject().put("tn", tn).put("respOutputType", outputType);
    }

    /** The app hand-off link of an order's channel. */
    private static String link(Order order) {
        if (TRANS_TYPE.ALIPAY.getCode().equals(order.payChannelType)) {
            return "alipays://platformapi/startapp?orderNo=" + order.nowPayOrderNo;
        }
        if (TRANS_TYPE.WECHAT_WAPORBANK_PAY.getCode().equals(order.payChannelType)) {
            return "weixin://wap/pay?orderNo=" + order.nowPayOrderNo;
        }
        return order.nowPayOrderNo;
    }

    /** GET /page/{nowPayOrderNo}: the wap page, a redirect to the app hand-off link. */
    private void page(HttpExchange exchange) throws IOException {
        Order order = orders.get(exchange.getRequestURI().getPath().substring("/page/".length()));
        if (order == null) {
            send(exchange, 404, "no such order", null);
        } else {
            send(exchange, 302, "", link(order));
        }
    }

    private static JSONObject error(String errorCode, String respMsg) {
        try {
            return new JSONObject().put("errorCode", errorCode).put("respMsg", respMsg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, String body, String location) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (location != null) {
            exchange.getResponseHeaders().set("Location", location);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
