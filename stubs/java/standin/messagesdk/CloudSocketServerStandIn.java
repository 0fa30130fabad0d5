// Stand-in for the phone-info message server of XMessageSDK: a WebSocket that takes its phone_id and token, records text and pushes text.
package standin.messagesdk;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Listens on ws://127.0.0.1:&lt;port chosen at start&gt;/ws/messages; a connection with another
 * phone_id or token is closed.
 */
public class CloudSocketServerStandIn extends WebSocketServer {
    private final String phoneId;
    private final String token;
    private final CountDownLatch started = new CountDownLatch(1);
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> connections = new CopyOnWriteArrayList<>();

    public static CloudSocketServerStandIn start(String phoneId, String token) throws Exception {
        CloudSocketServerStandIn server = new CloudSocketServerStandIn(phoneId, token);
        server.start();
        if (!server.started.await(10, TimeUnit.SECONDS)) {
            throw new IOException("WebSocket server did not start");
        }
        return server;
    }

    private CloudSocketServerStandIn(String phoneId, String token) {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
        this.phoneId = phoneId;
        this.token = token;
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort() + "/ws/messages";
    }

    public List<String> received() {
        return received;
    }

    /** Query parameters of each accepted connection. */
    public List<Map<String, String>> connections() {
        return connections;
    }

    public void push(String text) {
        broadcast(text);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Map<String, String> params = MessageServerStandIn.query(URI.create(handshake.getResourceDescriptor()).getRawQuery());
        if (!phoneId.equals(params.get("phone_id")) || !token.equals(params.get("token"))) {
            conn.close(1008, "unknown phone");
            return;
        }
        connections.add(params);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        received.add(text);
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
