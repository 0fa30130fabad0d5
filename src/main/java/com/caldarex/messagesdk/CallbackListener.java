/*
 * Callback pair the helpers use to report initialization success or an error, each with a text
 * message.
 */
package com.caldarex.messagesdk;

public interface CallbackListener {

    /**
     * 成功
     */
    void onSuccess(String message);

    /**
     * 失败
     */
    void onError(String message);

}
