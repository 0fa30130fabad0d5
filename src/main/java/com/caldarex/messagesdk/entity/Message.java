/*
 * Message bean exchanged as JSON. Getters exist for mid, payload, type and ack, while from, to and
 * uid only have setters.
 */
package com.caldarex.messagesdk.entity;

/**
 * A message as MessageSDK and its server exchange it (JSON); ack 1 marks the server's answer.
 */
public class Message {
    private String mid;
    private String payload;
    private String from;
    private String to;
    private int type;
    private String uid;
    /**
     * ack defaults to 0, so a newly built message is not marked as the server's answer.
     */
    private int ack;

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getAck() {
        return ack;
    }

    public void setAck(int ack) {
        this.ack = ack;
    }
}
