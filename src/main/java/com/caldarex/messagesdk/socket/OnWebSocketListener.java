/*
 * Events that WebSocketClient forwards, for its current socket only: open, close, error and each
 * text message.
 */
package com.caldarex.messagesdk.socket;

public interface OnWebSocketListener {
    void onConnect();

    void onDisConnect();

    void onError();

    void onMessage(String message);
}
