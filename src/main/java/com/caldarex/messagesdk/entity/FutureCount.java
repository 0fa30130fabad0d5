/*
 * Pairs a message's send count with the Future of its retry. count starts at 0 and future at null
 * until the setters run.
 */
package com.caldarex.messagesdk.entity;

import java.util.concurrent.Future;

/**
 * The sends of one message so far and its scheduled retry.
 */
public class FutureCount {
    private int count;
    private Future future;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Future getFuture() {
        return future;
    }

    public void setFuture(Future future) {
        this.future = future;
    }
}
