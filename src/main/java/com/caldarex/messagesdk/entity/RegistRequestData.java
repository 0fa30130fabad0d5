/*
 * Write-only data part of RegistRequest: six string fields with setters and no getters. cid,
 * serviceId and mtoken share their names with CidInfo's fields.
 */
package com.caldarex.messagesdk.entity;

public class RegistRequestData {
    private String cpid;
    private String cid;
    private String serviceId;
    private String uid;
    private String packageName;
    private String mtoken;

    public void setCpid(String cpid) {
        this.cpid = cpid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setMtoken(String mtoken) {
        this.mtoken = mtoken;
    }
}
