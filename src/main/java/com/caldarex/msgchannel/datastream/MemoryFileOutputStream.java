/*
 * Producer side of a one-slot handoff. send copies a chunk to offset 0 of the MemoryFile and sets
 * mChunkLength. The remote reader polls acquireRead, copies the bytes out and calls releaseRead to
 * clear the slot. mLock guards mChunkLength and mClosed and is the monitor both sides wait on. The
 * descriptor and the lock interface are what the reading side needs.
 */
package com.caldarex.msgchannel.datastream;

import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;

import com.caldarex.msgchannel.IStreamLockInterface;
import com.caldarex.msgchannel.utils.FileDescriptorUtils;
import com.caldarex.msgchannel.utils.Logger;

import java.io.IOException;

/**
 * Local --> remote stream: a shared MemoryFile of a fixed capacity that holds one chunk at a time.
 * The reader takes turns with send() through the IStreamLockInterface.
 */
public class MemoryFileOutputStream {
    /**
     * Longest single wait in acquireRead, in milliseconds; on timeout it answers 0 and the reader
     * asks again.
     */
    private static final long READ_WAIT_TIMEOUT = 100;

    private final String mStreamId;
    private final int mCapacity;
    private MemoryFile mMemoryFile;
    private ParcelFileDescriptor mDescriptor;
    private final Object mLock = new Object();
    private int mChunkLength; // length of the chunk the reader has not taken yet, 0 when free
    private boolean mClosed;

    private final IStreamLockInterface.Stub mStreamLock = new IStreamLockInterface.Stub() {
        @Override
        public int acquireRead() {
            synchronized (mLock) {
                // Waits once, not in a loop, so each call returns within about 100 ms with
                // whatever state then holds.
                if (mChunkLength == 0 && !mClosed) {
                    try {
                        mLock.wait(READ_WAIT_TIMEOUT);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                if (mChunkLength > 0) {
                    return mChunkLength;
                }
                // A pending length is checked before mClosed, and 0 tells the reader only to
                // retry.
                return mClosed ? -1 : 0;
            }
        }

        @Override
        public void releaseRead() {
            synchronized (mLock) {
                // Freeing the slot wakes a send blocked in its wait loop.
                mChunkLength = 0;
                mLock.notifyAll();
            }
        }
    };

    public MemoryFileOutputStream(int capacity) {
        mStreamId = FileDescriptorUtils.generateId();
        mCapacity = capacity;
        try {
            mMemoryFile = new MemoryFile(mStreamId, capacity);
            // On failure both fields stay null, so send always returns -2 and close skips freeing.
            mDescriptor = new ParcelFileDescriptor(mMemoryFile.getFileDescriptor());
        } catch (Exception e) {
            Logger.e("create stream failed: " + e.getMessage());
        }
    }

    public String getStreamId() {
        return mStreamId;
    }

    public ParcelFileDescriptor getDescriptor() {
        return mDescriptor;
    }

    public IStreamLockInterface getStreamLockInterface() {
        return mStreamLock;
    }

    /**
     * Waits until the reader took the previous chunk, then writes this one. Returns 0 once handed
     * over, -1 when closed, -2 when the length doesn't fit the capacity, -3 when the write failed.
     */
    public int send(byte[] data, int offset, int length) {
        if (mMemoryFile == null || length < 0 || length > mCapacity) {
            return -2;
        }
        synchronized (mLock) {
            try {
                // With capacity 1024, a second send of 300 bytes blocks here until the reader has
                // released the first chunk. close also ends this wait, and the call then returns
                // -1.
                while (mChunkLength > 0 && !mClosed) {
                    mLock.wait();
                }
                if (mClosed) {
                    return -1;
                }
                // A zero-length send writes nothing and leaves the slot free, yet still returns 0.
                if (length > 0) {
                    mMemoryFile.writeBytes(data, offset, 0, length);
                    mChunkLength = length;
                    mLock.notifyAll();
                }
                return 0;
            } catch (InterruptedException | IOException e) {
                Logger.e("send failed: " + e.getMessage());
                return -3;
            }
        }
    }

    /**
     * The reader still gets the last chunk, then its end. closeFd also frees the shared memory.
     */
    public void close(boolean closeFd) {
        synchronized (mLock) {
            mClosed = true;
            mLock.notifyAll();
        }
        if (closeFd && mMemoryFile != null) {
            try {
                mDescriptor.close();
            } catch (IOException e) {
                Logger.w(e.getMessage());
            }
            mMemoryFile.close();
        }
    }
}
