// Stand-in for the BDC host's AIDL: the app's listener for data from the cloud service.
package com.baidu.cloud.service;

interface IBaiduCloudAppListener {
    void onCloudAppRecvData(in byte[] data);
}
