/*
 * Wraps the singleton message-channel client for a second cloud environment and offers the same
 * calls as BDCHelper. The constructor builds an MD5 session id from the package name and
 * nanosecond clock, plus an MD5 of the package name, and initializes the client. On init success
 * it requests extra data, stores its "extra" field as initMessage and reports onSuccess. Incoming
 * messages go to the handler on the UI thread, and failures go to onError with code and text.
 * disconnect destroys the shared client instance.
 */
package com.caldarex.messagesdk;

import android.app.Activity;
import android.text.TextUtils;

import com.caldarex.msgchannel.api.Constant;
import com.caldarex.msgchannel.api.IGeneralDataHandler;
import com.caldarex.msgchannel.api.IMessageHandler;
import com.caldarex.msgchannel.api.VeMessage;
import com.caldarex.msgchannel.api.VeMessageChannelClient;
import com.caldarex.msgchannel.utils.DigestUtils;

import org.json.JSONObject;

import java.lang.reflect.Method;

public class HSCHelper {
    private String initMessage = null;
    private XMessageHandler messageHandler = null;

    /**
     * Reads the property through reflection on android.os.SystemProperties; any failure, such as
     * the class or method not being found, yields defaultValue.
     */
    private static String getSystemProperty(String property, String defaultValue) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            return (String) get.invoke(systemProperties, property, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public static boolean isMe() {
        return "true".equals(getSystemProperty("persist.sys.byte_cloud_env", ""));
    }

    public HSCHelper(final Activity activity, final CallbackListener callbackListener) {
        // Mixing in System.nanoTime makes each helper's session id differ: the string
        // "pkg:123456789" is formed before hashing.
        String sessionId = String.format("%s:%d", activity.getPackageName(), System.nanoTime());
        sessionId = DigestUtils.md5Hex(sessionId);
        String packageHash = DigestUtils.md5Hex(activity.getPackageName());

        VeMessageChannelClient.getInstance().init(activity, sessionId, packageHash, new IMessageHandler() {
            @Override
            public void onConnectionStateChanged(int connectionState) {
            }

            @Override
            public void onFailed(int errCode, String extMsg) {
                callbackListener.onError(String.format("%d: %s", errCode, extMsg));
            }

            @Override
            public void onInitSuccess() {
                VeMessageChannelClient.getInstance().requestGeneralData(Constant.GENERAL_CMD_GET_EXTRA, new IGeneralDataHandler() {
                    @Override
                    public void onGeneralDataBack(int code, String msg) {
                        // initMessage always ends up non-null here. It is empty when the reply is
                        // empty, not valid JSON, or lacks "extra", and onSuccess is called in
                        // every case.
                        if (TextUtils.isEmpty(msg)) {
                            initMessage = "";
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(msg);
                                if (jsonObject.has("extra")) {
                                    initMessage = jsonObject.getString("extra");
                                } else {
                                    initMessage = "";
                                }
                            } catch (Exception e) {
                                initMessage = "";
                                e.printStackTrace();
                            }
                        }
                        callbackListener.onSuccess("initMessage");
                    }
                });
            }

            @Override
            public void onReceivedMessage(String userId, VeMessage veMessage) {
                final String text = veMessage.text;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The handler is read when the runnable runs on the UI thread, not when
                        // the message arrives.
                        if (messageHandler != null) {
                            messageHandler.onReceiveMessage(text);
                        }
                    }
                });
            }

            @Override
            public void onSendResult(int sendResult, String messageId) {
            }
        });
    }

    public void disconnect() {
        VeMessageChannelClient.getInstance().destroy();
    }

    public String getInitMessage() {
        return initMessage;
    }

    public boolean isRunningOnCloud() {
        return VeMessageChannelClient.getInstance().isCloudRuntime();
    }

    public boolean sendMessage(String str) {
        try {
            // Any exception from the send becomes false. True only means the call returned without
            // throwing, since onSendResult is ignored.
            VeMessageChannelClient.getInstance().sendMessageToClient(str, true, 6000);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void setMessageHandler(XMessageHandler handler) {
        messageHandler = handler;
    }
}
