/*
 * Host and port of the message server as carried in RegistResult.Data. There are no setters.
 */
package com.caldarex.messagesdk.entity;

public class MsgServInfo {
    private String serverIp;
    private int serverPort;

    public String getServerIp() {
        return serverIp;
    }

    public int getServerPort() {
        return serverPort;
    }
}
