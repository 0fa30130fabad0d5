/*
 * Runs one thread per incoming stream. run blocks until a listener is set or close is called.
 * readLoop then repeatedly asks the remote lock for a chunk length, reads that many bytes from the
 * start of the shared file and passes them on. However it ends, run closes the descriptor and
 * reports the stream id to the close listener.
 */
package com.caldarex.msgchannel.datastream;

import android.os.ParcelFileDescriptor;

import com.caldarex.msgchannel.IStreamLockInterface;
import com.caldarex.msgchannel.api.Constant;
import com.caldarex.msgchannel.api.IRemoteStreamChannelListener;
import com.caldarex.msgchannel.utils.Logger;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Remote --> local stream: reads each chunk the remote writer puts in the shared memory and hands it
 * to the listener. Reading starts only once a listener subscribed, so no chunk is lost before.
 */
public class MemoryFileInputStreamThread extends Thread {

    public interface OnCloseListener {
        void onThreadClose(String streamId);
    }

    private final String mStreamId;
    private final int mCapacity;
    private final ParcelFileDescriptor mFd;
    private final IStreamLockInterface mStreamLock;
    private final Object mListenerLock = new Object();
    /**
     * Volatile and set under mListenerLock so the waiting run sees it; close notifies the same
     * lock so a run still waiting wakes up.
     */
    private volatile IRemoteStreamChannelListener mListener;
    private OnCloseListener mOnCloseListener;
    private volatile boolean mClosed;

    public MemoryFileInputStreamThread(String streamId, int capacity, ParcelFileDescriptor fd,
                                       IStreamLockInterface streamLockInterface) {
        super("stream-" + streamId);
        mStreamId = streamId;
        mCapacity = capacity;
        mFd = fd;
        mStreamLock = streamLockInterface;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mOnCloseListener = listener;
    }

    public void setDataStreamListener(IRemoteStreamChannelListener listener) {
        synchronized (mListenerLock) {
            mListener = listener;
            mListenerLock.notifyAll();
        }
    }

    public void close() {
        mClosed = true;
        synchronized (mListenerLock) {
            mListenerLock.notifyAll();
        }
    }

    @Override
    public void run() {
        try {
            synchronized (mListenerLock) {
                // If close comes first, no chunk is read and no stream callback is made; only the
                // descriptor close and onThreadClose happen.
                while (mListener == null && !mClosed) {
                    mListenerLock.wait();
                }
            }
            if (mListener != null) {
                readLoop();
            }
        } catch (InterruptedException e) {
            Logger.w("stream " + mStreamId + " interrupted");
        } finally {
            try {
                mFd.close();
            } catch (Exception e) {
                Logger.w(e.getMessage());
            }
            if (mOnCloseListener != null) {
                mOnCloseListener.onThreadClose(mStreamId);
            }
        }
    }

    private void readLoop() {
        FileChannel channel = new FileInputStream(mFd.getFileDescriptor()).getChannel();
        try {
            while (!mClosed) {
                int length = mStreamLock.acquireRead();
                // A negative length means the writer closed with no chunk left. 0 means its wait
                // timed out, so the loop checks mClosed and asks again.
                if (length < 0) {
                    break;
                }
                if (length == 0 || length > mCapacity) {
                    continue;
                }
                ByteBuffer buffer = ByteBuffer.allocate(length);
                // Positional reads at buffer.position() fill the buffer from file offset 0, where
                // the writer always puts a chunk. A 300-byte chunk is read until all 300 bytes
                // arrived or read returns -1.
                while (buffer.hasRemaining() && channel.read(buffer, buffer.position()) >= 0) {
                }
                // The lock is released before the callback, so the writer can fill the next chunk
                // while the listener handles this buffer's own array.
                mStreamLock.releaseRead();
                mListener.onReceiveStream(mStreamId, buffer.array());
            }
            mListener.onClosed();
        } catch (Exception e) {
            Logger.e("stream " + mStreamId + " read failed: " + e);
            // A failure in the lock calls or the read reports ERROR_CODE_STREAM_INTERRUPTED
            // instead of onClosed.
            mListener.onFailed(Constant.ERROR_CODE_STREAM_INTERRUPTED, String.valueOf(e.getMessage()));
        }
    }
}
