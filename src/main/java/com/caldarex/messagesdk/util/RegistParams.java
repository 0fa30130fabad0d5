/*
 * Holds the url and the two switches RegistTask reads. Any other type value sends no Content-Type,
 * and any other requestType value sends a GET without a body.
 */
package com.caldarex.messagesdk.util;

/**
 * A request for RegistTask: type 2 sends a JSON body, request type 2 sends it by POST.
 */
public class RegistParams {
    public int type;
    private int requestType;
    private String url;

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
