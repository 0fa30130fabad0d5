/*
 * Bridges the remote side's binder interface to the local channel. An inbound stub hands incoming
 * messages to a listener and starts a reader thread for each stream the remote offers. mReply, set
 * by setMessageSender, carries outgoing messages and the descriptors of locally created streams.
 * Local output streams and remote reader threads are kept in two id-keyed maps, and both are
 * emptied when the handler is destroyed or the remote binder dies.
 */
package com.caldarex.msgchannel.channel;

import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.caldarex.msgchannel.IMsgChannelInterface;
import com.caldarex.msgchannel.IStreamLockInterface;
import com.caldarex.msgchannel.api.Constant;
import com.caldarex.msgchannel.api.IRemoteStreamChannelListener;
import com.caldarex.msgchannel.api.VeMessageChannelClient;
import com.caldarex.msgchannel.datastream.MemoryFileInputStreamThread;
import com.caldarex.msgchannel.datastream.MemoryFileOutputStream;
import com.caldarex.msgchannel.utils.Logger;

import java.util.concurrent.ConcurrentHashMap;

public class AidlDataHandler implements MemoryFileInputStreamThread.OnCloseListener {

    public interface OnDataHandleListener {
        void onMessage(String from, String to, String message);

        void onStreamAdd(String streamId);

        void onFailed(int errorCode, String extMsg);
    }

    private ConcurrentHashMap<String, MemoryFileOutputStream> mStreamMap = new ConcurrentHashMap<>();
    /**
     * Reader threads for remote streams; an entry is removed when its thread reports closing, or
     * all at once by closeStreaming.
     */
    private ConcurrentHashMap<String, MemoryFileInputStreamThread> mThreadMap = new ConcurrentHashMap<>();
    /**
     * Binder object given to the remote side through getReceiverBinder. Calls on it arrive on
     * binder threads and are forwarded to the private handlers below.
     */
    private IMsgChannelInterface mReceiver = new IMsgChannelInterface.Stub() {
        @Override
        public void onMemoryFileInputStream(String streamId, int capacity, ParcelFileDescriptor fd,
                                            IStreamLockInterface streamLockInterface) throws RemoteException {
            onRemoteAddStream(streamId, capacity, fd, streamLockInterface);
        }

        @Override
        public void onMessage(String from, String to, String message) throws RemoteException {
            onReceiveMessage(from, to, message);
        }
    };
    private IMsgChannelInterface mReply;
    private BinderDeathRecipient mBinderDeathRecipient;

    private MessageChannelDelegate mMessageChannelDelegate;
    private OnDataHandleListener mListener;

    private void closeStreaming() {
        // Releasing a stream removes it from mStreamMap during this keySet loop, which
        // ConcurrentHashMap's weakly consistent iterator allows without error.
        for (String streamId : mStreamMap.keySet()) {
            releaseDataStream(streamId, true);
        }

        for (MemoryFileInputStreamThread thread : mThreadMap.values()) {
            thread.close();
        }
        mThreadMap.clear();
    }

    /**
     * Closes all streams and stops watching the remote binder. Clearing listener and reply means
     * later sendMessageTo calls return -1 and no more callbacks reach the old listener.
     */
    public void destroy() {
        closeStreaming();
        if (mBinderDeathRecipient != null) {
            mBinderDeathRecipient.unlinkToDeath();
        }
        mListener = null;
        mReply = null;
    }

    private void onReceiveMessage(String from, String to, String message) {
        Logger.d("+++onReceiveMessage from " + from + " to " + to + " msg " + message);
        if (mListener != null) {
            mListener.onMessage(from, to, message);
        }
    }

    public AidlDataHandler(MessageChannelDelegate messageChannelDelegate) {
        mMessageChannelDelegate = messageChannelDelegate;
    }

    /**
     * The thread is put in the map and announced before it starts, so a listener reacting to
     * onStreamAdd can call subscribeStream and find it.
     */
    private void onRemoteAddStream(String streamId, int capacity,
                                   ParcelFileDescriptor fd, IStreamLockInterface streamLockInterface) {
        Logger.w("onDataStreamAdd, streamId:" + streamId + ", capacity:" + capacity);

        // remote --> local stream.
        MemoryFileInputStreamThread receiveLoopThread = new MemoryFileInputStreamThread(streamId, capacity,
                fd, streamLockInterface);
        receiveLoopThread.setOnCloseListener(this);

        mThreadMap.put(streamId, receiveLoopThread);

        if (mListener != null) {
            mListener.onStreamAdd(streamId);
        }

        receiveLoopThread.start();
    }

    public IBinder getReceiverBinder() {
        return mReceiver.asBinder();
    }

    public void setOnDataHandleListener(OnDataHandleListener listener) {
        mListener = listener;
    }

    /**
     * Creates a local stream and hands its descriptor to the remote side.
     */
    public String createDataStream(int capacity) {
        // local --> remote stream.
        MemoryFileOutputStream stream =
                new MemoryFileOutputStream(capacity);
        // The stream is stored before the remote is told, so sendStreamData can find it as soon as
        // the id is returned. With no reply binder, or on a RemoteException, the id is still
        // returned and the stream stays registered.
        String streamId = stream.getStreamId();
        ParcelFileDescriptor fd = stream.getDescriptor();
        IStreamLockInterface streamLockInterface = stream.getStreamLockInterface();
        mStreamMap.put(streamId, stream);
        Logger.w("createDataStream:streamId=" + streamId + ", capacity=" + capacity);

        if (mReply != null) {
            try {
                mReply.onMemoryFileInputStream(streamId, capacity, fd, streamLockInterface);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return streamId;
    }

    /**
     * Removal comes first, so a second release for the same id finds nothing and does nothing;
     * closeFd is passed on to the stream's close.
     */
    public void releaseDataStream(String streamId, boolean closeFd) {
        MemoryFileOutputStream stream = mStreamMap.remove(streamId);
        if (stream != null) {
            stream.close(closeFd);
        }
    }

    /**
     * Returns 0 on delivery and -2 when the remote call throws. When mReply is null or from equals
     * to, it returns -3 if a listener exists and -1 otherwise. Every failure with a listener also
     * raises onFailed with the send-failed code; for example, CLIENT to CLIENT with a listener
     * gives -3 and "can't send message to self.".
     */
    public int sendMessageTo(Constant.Role from, Constant.Role to, String message) {
        int ret = -1;    //not sent, no listener to notify
        if (mReply != null && from != to) {
            try {
                mReply.onMessage(from.desc, to.desc, message);
                ret = 0;    //send ok
            } catch (RemoteException e) {
                Logger.e("sendMessageTo e: " + e.getMessage());
                ret = -2;  //reply error
                if (mListener != null) {
                    mListener.onFailed(Constant.ERROR_CODE_SEND_FAILED, e.getMessage());
                }
            }
        } else {
            if (mListener != null) {
                ret = -3;   //parameter error
                String msg;
                if (mReply == null) {
                    msg = "messenger null";
                } else {
                    msg = "can't send message to self.";
                }

                mListener.onFailed(Constant.ERROR_CODE_SEND_FAILED, msg);
            }
        }
        Logger.v("---sendMessageTo from "+from+" to "+to+" message "+message+" ret "+ret);
        return ret;
    }

    public int sendStreamData(String streamId, byte[] data, int offset, int length) {
        MemoryFileOutputStream stream = mStreamMap.get(streamId);
        // Returns the stream's own send result, or -1 for an unknown or already released id.
        return stream != null ? stream.send(data, offset, length) : -1;
    }

    @Override
    public void onThreadClose(String streamId) {
        mThreadMap.remove(streamId);
    }

    public void subscribeStream(String streamId, IRemoteStreamChannelListener listener) {
        // Does nothing for an unknown id, so subscribing before onStreamAdd or after the thread
        // has closed has no effect.
        MemoryFileInputStreamThread thread = mThreadMap.get(streamId);
        if (thread != null) {
            thread.setDataStreamListener(listener);
        }
    }

    /**
     * Sets the remote binder used for replies and watches it for death.
     */
    public void setMessageSender(IBinder binder) {
        Logger.d("setMessageSender");
        mReply = IMsgChannelInterface.Stub.asInterface(binder);
        // On binder death the streams are closed first, and then the delegate is told, with the
        // binder-died reason.
        mBinderDeathRecipient = new BinderDeathRecipient(binder, new BinderDeathRecipient.OnDeadListener() {
            @Override
            public void onBinderDied() {
                Logger.e("msg binder died.");
                closeStreaming();
                mMessageChannelDelegate.onBinderDisconnected(VeMessageChannelClient.DISCONNECT_REASON_BINDER_DIED);
            }
        });
    }
}
