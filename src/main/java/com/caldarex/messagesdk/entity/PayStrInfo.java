/*
 * Read-only pair of a client type and a payment string, with no setters and no constructor
 * arguments.
 */
package com.caldarex.messagesdk.entity;

public class PayStrInfo {
    private int clientType;
    private String payStr;

    public int getClientType() {
        return clientType;
    }

    public String getPayStr() {
        return payStr;
    }
}
