package com.caldarex.msgchannel.api;

/**
 * This interface is used for inform several MCS status.
 */
public interface IMessageHandler {

    void onInitSuccess();

    void onFailed(int errCode, String extMsg);

    /**
     * Delivers an incoming message together with the userId it was received with.
     */
    void onReceivedMessage(String userId, VeMessage message);

    /**
     * A sendResult other than SEND_RESULT_OK means it sent failed.In this case, when the connection is recovered,
     * it may lead to message confusion on the game side. Best way is 'onConnectionStateChanged'
     * to determine current connection status
     */
    void onSendResult(int sendResult, String messageId);

    /**
     * Values passed as sendResult to onSendResult. Anything other than SEND_RESULT_OK counts as a
     * failed send.
     */
    public static final int SEND_RESULT_OK = 0;
    public static final int SEND_FAILED_DISCONNECT = 1;
    public static final int SEND_FAILED_TIMEOUT = 2;

    /**
     * Connection status is callback when MCS connection state occurs transition or during MCS restart.
     * Game can reset state machine and re-negotiate the connection establishment when connection recovered.
     */
    void onConnectionStateChanged(int connectionState);
}
