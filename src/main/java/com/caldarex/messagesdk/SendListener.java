/*
 * Callback for a send's boolean outcome and accompanying message text.
 */
package com.caldarex.messagesdk;

public interface SendListener {
    void sendResult(boolean result, String message);
}
