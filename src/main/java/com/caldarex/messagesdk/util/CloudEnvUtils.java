/*
 * Reads the cloud phone's per-package files by name and turns them into values: trimmed strings, a
 * CidInfo, a Gson-parsed PayStrInfo, or raw config text. A null from XMessageSDK.readFile passes
 * through as null.
 */
package com.caldarex.messagesdk.util;

import com.caldarex.messagesdk.XMessageSDK;
import com.caldarex.messagesdk.entity.CidInfo;
import com.caldarex.messagesdk.entity.PayStrInfo;
import com.google.gson.Gson;

/**
 * The cloud phone's files, kept in &lt;external storage&gt;/hmcp-apkinfos/.
 */
public class CloudEnvUtils {
    private static final String TAG = CloudEnvUtils.class.getName();

    private static String read(String name) {
        return XMessageSDK.readFile(String.format("%s/hmcp-apkinfos/%s", XMessageSDK.getExternalStorageDir(), name));
    }

    private static String readTrimmed(String name) {
        String text = read(name);
        return text != null ? text.trim() : null;
    }

    // "cloud" on a cloud phone
    public static String getSystemInfo() {
        return readTrimmed("system-info");
    }

    public static CidInfo getCidInfo(String packageName) {
        // For package "p" the files read are "p-cid", "p-serviceid" and "p-mtoken". A missing or
        // blank cid yields null, while the other two may be null inside the result.
        String cid = readTrimmed(packageName + "-cid");
        if (cid == null || cid.isEmpty()) {
            return null;
        }
        CidInfo cidInfo = new CidInfo();
        cidInfo.setCid(cid);
        cidInfo.setServiceId(readTrimmed(packageName + "-serviceid"));
        cidInfo.setMtoken(readTrimmed(packageName + "-mtoken"));
        return cidInfo;
    }

    public static PayStrInfo getPayStrInfo(String cid) {
        // Keyed by the cid rather than the package, and not trimmed before parsing; malformed JSON
        // is logged and gives null.
        String json = read(cid + "-paystr");
        if (json == null) {
            return null;
        }
        try {
            return new Gson().fromJson(json, PayStrInfo.class);
        } catch (Exception e) {
            SdkLog.w(TAG, "paystr: " + e);
            return null;
        }
    }

    public static String getConfigInfo(String packageName) {
        return read(packageName + "-config");
    }
}
