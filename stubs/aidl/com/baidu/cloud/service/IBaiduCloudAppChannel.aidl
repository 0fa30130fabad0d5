// Stand-in for the BDC host's AIDL: the cloud service's channel to the app.
package com.baidu.cloud.service;

import com.baidu.cloud.service.IBaiduCloudAppListener;

interface IBaiduCloudAppChannel {
    void setOnCloudAppRecvDataListener(IBaiduCloudAppListener listener);

    void sendCloudAppData(in byte[] data);
}
