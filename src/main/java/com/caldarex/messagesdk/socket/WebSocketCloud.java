/*
 * Wraps a WebSocketClient for the phone-info socket. connect builds the query URL and opens it,
 * the listener keeps a connected flag current, and every received text goes straight to the
 * handler. The flag is guarded by this object's monitor, and setConnected wakes any reconnect
 * waiting on it. connect must run before reconnect, because reconnect reuses the URL that connect
 * stored.
 */
package com.caldarex.messagesdk.socket;

import com.caldarex.messagesdk.XMessageHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The phone-info WebSocket: phone id, token and package name go as the query parameters phone_id,
 * token and sid; received text goes to the handler.
 */
public class WebSocketCloud {
    private final WebSocketClient client;
    private String url;
    private boolean connected;

    public WebSocketCloud(final XMessageHandler handler) {
        // Connect, disconnect and error callbacks only flip the flag; an error is treated like a
        // disconnect.
        client = new WebSocketClient(new OnWebSocketListener() {
            @Override
            public void onConnect() {
                setConnected(true);
            }

            @Override
            public void onDisConnect() {
                setConnected(false);
            }

            @Override
            public void onError() {
                setConnected(false);
            }

            @Override
            public void onMessage(String message) {
                handler.onReceiveMessage(message);
            }
        });
    }

    private synchronized void setConnected(boolean value) {
        connected = value;
        notifyAll();
    }

    public void connect(String url, String pid, String token, String sid) {
        try {
            // Each value is URL-encoded, so a space becomes '+'. The separator depends on the
            // base: base "x" gives "x?phone_id=…", while base "x?k=v" gives "x?k=v&phone_id=…".
            this.url = String.format("%s%sphone_id=%s&token=%s&sid=%s", url, url.contains("?") ? "&" : "?",
                    URLEncoder.encode(pid, "UTF-8"), URLEncoder.encode(token, "UTF-8"), URLEncoder.encode(sid, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset on every Java platform, so this is not expected to run.
            throw new IllegalStateException(e);
        }
        client.connect(this.url);
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Opens the socket again with the same url and parameters; waits up to 5 s for it, as
     * XMessageSDK sends right after.
     */
    public synchronized void reconnect() {
        client.connect(url);
        long end = System.currentTimeMillis() + 5000;
        try {
            while (!connected && System.currentTimeMillis() < end) {
                // Math.max keeps the timeout at least 1 ms, because wait(0) would wait with no
                // limit. wait releases the monitor, so the listener's setConnected can get in.
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and restores the flag; callers learn the outcome
            // only through isConnected.
            Thread.currentThread().interrupt();
        }
    }

    public void sendPing() {
        client.sendPing();
    }

    public void sendMessage(String text) {
        client.sendMessage(text);
    }

    public void disconnect() {
        client.disconnect();
    }
}
