/*
 * Read-only register answer with no setters. Data nests the message server address and the sign
 * beside the result code.
 */
package com.caldarex.messagesdk.entity;

/**
 * The register answer: code 0 carries the message server and the sign for its WebSocket.
 */
public class RegistResult {
    private int code;
    private Data data;

    public int getCode() {
        return code;
    }

    public Data getData() {
        return data;
    }

    /**
     * Static nested class, so it can be built without an outer RegistResult instance.
     */
    public static class Data {
        private MsgServInfo msgServInfo;
        private String sign;

        public MsgServInfo getMsgServInfo() {
            return msgServInfo;
        }

        public String getSign() {
            return sign;
        }
    }
}
