package com.caldarex.msgchannel.api;

/**
 * used to stream feature.
 */
public interface IRemoteStreamChannelListener {
    /**
     * remote provide stream to local
     */
    void onReceiveStream(String streamId, byte[] data);

    /**
     * when the stream data sending is completed, or when streamData is closed.
     */
    void onClosed();

    /**
     * error during receiving stream data, game can try subscribeStream again.
     */
    void onFailed(int errorCode, String extMsg);
}
