/*
 * Wraps Java-WebSocket so callers see one connection and four listener events. Each event handler
 * first checks that its socket is still the current one, so a replaced socket that closes or
 * errors never reaches the listener. Sends and pings go only to the current socket, and only while
 * it is open.
 */
package com.caldarex.messagesdk.socket;

import com.caldarex.messagesdk.util.SdkLog;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * One WebSocket at a time on Java-WebSocket; connect opens a new one in place of the last, whose
 * events are no longer reported.
 */
public class WebSocketClient {
    private static final String TAG = WebSocketClient.class.getName();
    private final OnWebSocketListener listener;
    /**
     * volatile because the library's callbacks run on its own threads, while connect and send are
     * called from other threads.
     */
    private volatile org.java_websocket.client.WebSocketClient socket;

    public WebSocketClient(OnWebSocketListener listener) {
        this.listener = listener;
    }

    public void connect(String url) {
        // The new socket is stored before the old one is closed, so the old socket's onClose sees
        // socket != this and stays silent.
        org.java_websocket.client.WebSocketClient old = socket;
        socket = new org.java_websocket.client.WebSocketClient(URI.create(url)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                if (socket == this) {
                    listener.onConnect();
                }
            }

            @Override
            public void onMessage(String message) {
                if (socket == this) {
                    listener.onMessage(message);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                SdkLog.d(TAG, "onClose: " + code + " " + reason);
                if (socket == this) {
                    listener.onDisConnect();
                }
            }

            @Override
            public void onError(Exception e) {
                SdkLog.w(TAG, "onError: " + e);
                if (socket == this) {
                    listener.onError();
                }
            }
        };
        if (old != null) {
            old.close();
        }
        socket.connect();
    }

    public void sendMessage(String text) {
        // The field is read once into a local, so a concurrent connect cannot swap it between the
        // check and the send. A text sent while closed is logged and dropped, not queued.
        org.java_websocket.client.WebSocketClient s = socket;
        if (s != null && s.isOpen()) {
            s.send(text);
        } else {
            SdkLog.w(TAG, "not connected, dropped: " + text);
        }
    }

    public void sendPing() {
        org.java_websocket.client.WebSocketClient s = socket;
        if (s != null && s.isOpen()) {
            s.sendPing();
        }
    }

    public void disconnect() {
        if (socket != null) {
            // Closes the socket but keeps the reference, so the close still counts as the current
            // socket and reaches onDisConnect.
            socket.close();
        }
    }
}
