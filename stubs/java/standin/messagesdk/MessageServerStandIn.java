// Stand-in for MessageSDK's message server: HTTP bid lookup and REST register, and the WebSocket that checks the sign and acks each message.
package standin.messagesdk;

import com.caldarex.msgchannel.utils.DigestUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Serves GET /sdk/android/index (bid by pkg_name) and POST /s/rest/api (register: known cpid and
 * cid give code 0, this server's WebSocket and a sign) on 127.0.0.1, port chosen at start.
 */
public class MessageServerStandIn extends WebSocketServer {
    private final HttpServer http;
    private final CountDownLatch started = new CountDownLatch(1);
    private final Map<String, String[]> apps = new ConcurrentHashMap<>();
    private final Set<String> signs = ConcurrentHashMap.newKeySet();
    private final List<String> registers = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> connections = new CopyOnWriteArrayList<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private volatile boolean holdAcks;
    private int pushed;

    public static MessageServerStandIn start(String pkg, String bid, String cid) throws Exception {
        MessageServerStandIn server = new MessageServerStandIn();
        server.apps.put(pkg, new String[]{bid, cid});
        server.http.start();
        server.start();
        if (!server.started.await(10, TimeUnit.SECONDS)) {
            throw new IOException("WebSocket server did not start");
        }
        return server;
    }

    private MessageServerStandIn() throws IOException {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/sdk/android/index", this::bid);
        http.createContext("/s/rest/api", this::register);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Register request bodies, in order. */
    public List<String> registers() {
        return registers;
    }

    /** Query parameters of each accepted WebSocket. */
    public List<Map<String, String>> connections() {
        return connections;
    }

    /** Payloads of the messages received. */
    public List<String> received() {
        return received;
    }

    public void holdAcks(boolean hold) {
        holdAcks = hold;
    }

    /** Sends a type 1 message to every client. */
    public synchronized void push(String payload) {
        JsonObject m = new JsonObject();
        m.addProperty("mid", "S" + (++pushed));
        m.addProperty("payload", payload);
        m.addProperty("type", 1);
        m.addProperty("ack", 0);
        broadcast(m.toString());
    }

    private void bid(HttpExchange ex) throws IOException {
        String pkg = query(ex.getRequestURI().getRawQuery()).get("pkg_name");
        String[] app = pkg != null ? apps.get(pkg) : null;
        JsonObject answer = new JsonObject();
        if (app != null) {
            JsonObject data = new JsonObject();
            data.addProperty("bid", app[0]);
            answer.addProperty("code", 200);
            answer.add("data", data);
        } else {
            answer.addProperty("code", 404);
            answer.addProperty("msg", "unknown package");
        }
        reply(ex, 200, answer.toString());
    }

    private void register(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "");
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        registers.add(body);
        JsonObject answer = new JsonObject();
        try {
            JsonObject data = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data");
            String cpid = data.get("cpid").getAsString();
            String cid = data.get("cid").getAsString();
            for (String[] app : apps.values()) {
                if (app[0].equals(cpid) && app[1].equals(cid)) {
                    String sign = DigestUtils.md5Hex(cpid + "|" + cid + "|" + System.nanoTime());
                    signs.add(sign);
                    JsonObject serv = new JsonObject();
                    serv.addProperty("serverIp", "127.0.0.1");
                    serv.addProperty("serverPort", getPort());
                    JsonObject result = new JsonObject();
                    result.add("msgServInfo", serv);
                    result.addProperty("sign", sign);
                    answer.addProperty("code", 0);
                    answer.add("data", result);
                    reply(ex, 200, answer.toString());
                    return;
                }
            }
            answer.addProperty("code", 1001);
            answer.addProperty("msg", "unknown cpid or cid");
        } catch (RuntimeException e) {
            answer.addProperty("code", 1000);
            answer.addProperty("msg", "bad request");
        }
        reply(ex, 200, answer.toString());
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Map<String, String> params = query(URI.create(handshake.getResourceDescriptor()).getRawQuery());
        if (!signs.contains(params.get("sign"))) {
            conn.close(1008, "bad sign");
            return;
        }
        connections.add(params);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject m = JsonParser.parseString(text).getAsJsonObject();
        received.add(m.get("payload").getAsString());
        if (!holdAcks) {
            m.addProperty("ack", 1);
            conn.send(m.toString());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
