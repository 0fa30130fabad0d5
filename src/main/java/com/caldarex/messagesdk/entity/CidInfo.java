/*
 * Bean with plain getters and setters for cid, serviceId and mtoken. The same three names are
 * fields of RegistRequestData.
 */
package com.caldarex.messagesdk.entity;

public class CidInfo {
    private String cid;
    private String serviceId;
    private String mtoken;

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getMtoken() {
        return mtoken;
    }

    public void setMtoken(String mtoken) {
        this.mtoken = mtoken;
    }
}
