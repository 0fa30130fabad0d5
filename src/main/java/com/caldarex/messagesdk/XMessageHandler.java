/*
 * Receives raw incoming text from a websocket-based backend.
 */
package com.caldarex.messagesdk;

public interface XMessageHandler {
    void onReceiveMessage(String text);
}
