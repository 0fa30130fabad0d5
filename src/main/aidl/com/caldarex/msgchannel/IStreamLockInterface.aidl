package com.caldarex.msgchannel;

/**
 * Turns on one stream's shared memory, held by the writer and called by the reader.
 */
interface IStreamLockInterface {
    /**
     * Waits a short while for a chunk: its length, 0 when none came yet, -1 once the writer closed.
     */
    int acquireRead();

    /**
     * The chunk was read; the writer may write the next one.
     */
    void releaseRead();
}
