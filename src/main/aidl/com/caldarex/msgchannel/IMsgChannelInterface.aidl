package com.caldarex.msgchannel;

import com.caldarex.msgchannel.IStreamLockInterface;

interface IMsgChannelInterface {
    void onMemoryFileInputStream(String streamId, int capacity, in ParcelFileDescriptor fd, IStreamLockInterface lock);

    void onMessage(String from, String to, String message);
}
