/*
 * Register request made of four parts: action, device, client and data. Each part is set through
 * its own setter, and there are no getters.
 */
package com.caldarex.messagesdk.entity;

public class RegistRequest {
    private Action action;
    private DeviceInfo deviceInfo;
    private ClientInfo clientInfo;
    private RegistRequestData data;

    public void setAction(Action action) {
        this.action = action;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    public void setData(RegistRequestData data) {
        this.data = data;
    }
}
