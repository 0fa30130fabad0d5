package com.caldarex.msgchannel;

interface IConnectionManagerInterface {
    /**
     * Returns the binder that takes the caller's outgoing messages, or null when the access key is
     * refused.
     */
    IBinder connect(String userId, String packageName, String accessKey, IBinder receiver);

    void disconnect(String userId);
}
