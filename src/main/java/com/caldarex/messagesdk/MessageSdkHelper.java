/*
 * Routes an app's messaging to one of four backends, picked once by init and kept in static
 * fields. The order of precedence is a phone-info websocket client (XMessageSDK), BDCHelper,
 * HSCHelper, and then the direct MessageSDK, whose access key is fetched over HTTP. The other
 * entry points (disconnect, getInitMessage, isRunningOnCloud, paymentInterception, sendMessage)
 * send each call through a similar if-else chain over those fields, so init must run first.
 * Results go back through CallbackListener, with a code naming the path that succeeded: "1"
 * direct, "2" phone-info, "3" BDC, "4" HSC. Raw text from non-direct backends is wrapped into
 * MessageInfo before it reaches the app's MessageHandler.
 */
package com.caldarex.messagesdk;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.caldarex.messagesdk.entity.MessageInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageSdkHelper {

    /**
     * Starts true, and init clears it as soon as a phone-info file, a BDC environment or an HSC
     * environment is found; while it is true, calls go to messageSDK.
     */
    private static boolean isDirect = true;
    private static final String TAG = MessageSdkHelper.class.getName();

    /**
     * Set only on the direct path, after a non-empty bid is returned.
     */
    public static MessageSDK messageSDK = null;
    /**
     * Set only when phone-info has a non-empty ws_url and phone_id.
     */
    public static XMessageSDK xMessageSDK = null;
    private static boolean underTestEnv = false;
    private static BDCHelper bdcHelper = null;
    private static HSCHelper hscHelper = null;

    /**
     * Stored by init and used for the Toasts in paymentInterception, so that method needs init to
     * have run.
     */
    private static Activity activity = null;

    /**
     * Both URLs are rewritten in place by switchTestEnv.
     */
    private static String apiBaseUrl = "https://api.ysy.cloudmsg.example";
    private static String defaultBidUrl = "https://cdn.cloudmsg.example/mwy/data/defaultBid.json";

    // 断开连接
    public static void disconnect() {
        // The fields are checked in a fixed order, so only the first non-null backend is
        // disconnected.
        if (messageSDK != null) {
            messageSDK.disConnect();
        } else if (bdcHelper != null) {
            bdcHelper.disconnect();
        } else if (hscHelper != null) {
            hscHelper.disconnect();
        } else if (xMessageSDK != null) {
            xMessageSDK.disconnect();
        }
    }

    // 获取接口地址
    public static String getApiBaseUrl() {
        return apiBaseUrl;
    }

    // 获取接口地址
    public static String getApiURL() {
        // Appends /sdk/android/index to apiBaseUrl, so the test host is used after
        // switchTestEnv(true).
        return String.format("%s/sdk/android/index", apiBaseUrl);
    }

    // 获取bid，接口无响应时使用备用地址
    private static void getBid(final Activity context, final String apiURL, final String pkgName, final CallbackListener listener) {
        // Runs on a new thread because httpGet blocks, and each outcome is posted with
        // runOnUiThread, so the listener runs once, on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getCid may return null, and String.format then writes the text null as the cid
                // value.
                String result = XMessageSDK.httpGet(apiURL, String.format("pkg_name=%s&cid=%s", pkgName, getCid(pkgName)));
                if (TextUtils.isEmpty(result)) {
                    Log.i(TAG, "getBid: 使用备用响应。");
                    // The fallback GET sends no query string.
                    result = XMessageSDK.httpGet(defaultBidUrl, null);
                }
                // If both requests return nothing, or code is not 200, the listener gets onError.
                if (result != null && result.length() > 0) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // A missing code or data/bid key throws, which sends control to the catch
                        // below.
                        final int code = json.getInt("code");
                        if (code == 200) {
                            final JSONObject data = json.getJSONObject("data");
                            final String bid = data.getString("bid");
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(bid);
                                }
                            });
                            return;
                        }
                    } catch (Exception e) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess("YOUR_ACCESS_KEY_ID");
                            }
                        });
                        Log.e(TAG, String.format("getBid: %s\n%s\n%s", pkgName, apiURL, result), e);
                        return;
                    }
                }
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError("");
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the cid only in direct mode, from hmcp-apkinfos/<pkg>-cid under external storage.
     * readFile ends each line with a newline, so a file holding abc gives "abc\n". Otherwise, or
     * on an empty read, it returns null.
     */
    public static String getCid(String pkgName) {
        String result = null;

        if (isDirect) {
            result = XMessageSDK.readFile(String.format("%s/hmcp-apkinfos/%s-cid", XMessageSDK.getExternalStorageDir(), pkgName));
            if (!TextUtils.isEmpty(result)) return result;
        }

        return null;
    }

    // 获取配置数据
    public static String getInitMessage() {
        String result;

        if (isDirect) {
            if (messageSDK != null && messageSDK.isRunningCloud()) {
                result = messageSDK.getConfigInfo();
            } else {
                result = "";
            }
        } else if (bdcHelper != null) {
            result = bdcHelper.getInitMessage();
        } else if (hscHelper != null) {
            result = hscHelper.getInitMessage();
        } else if (xMessageSDK != null && xMessageSDK.isRunningOnCloud()) {
            result = xMessageSDK.getConfigInfo();
        } else {
            result = null;
        }

        return result;
    }

    // 初始化
    public static void init(final Activity context, final MessageHandler messageHandler, final CallbackListener listener) {
        activity = context;

        // A non-empty phone-info takes precedence over the BDC and HSC checks and over the direct
        // path.
        String phoneInfo = XMessageSDK.getPhoneInfo();

        // Wraps raw text into a MessageInfo with mid "000" for the app's handler; this adapter is
        // used by all non-direct backends.
        XMessageHandler xMessageHandler = new XMessageHandler() {
            @Override
            public void onReceiveMessage(String text) {
                MessageInfo messageInfo = new MessageInfo();
                messageInfo.setMid("000");
                messageInfo.setPayload(text);
                messageHandler.onReceiveMessage(messageInfo);
            }
        };

        if (!TextUtils.isEmpty(phoneInfo)) {
            try {
                // isDirect is cleared before parsing, so malformed phone-info still leaves the
                // non-direct path with xMessageSDK unset, which ends in onError below unless an
                // earlier init set it.
                isDirect = false;

                JSONObject json = new JSONObject(phoneInfo);
                String wsUrl = json.getString("ws_url");
                String phoneId = json.getString("phone_id");
                String token = json.getString("token");
                // The token may be empty, but a missing key of any of the three throws
                // JSONException.
                if (!TextUtils.isEmpty(wsUrl) && !TextUtils.isEmpty(phoneId)) {
                    xMessageSDK = new XMessageSDK(wsUrl, phoneId, token, context.getPackageName());
                }
            } catch (JSONException e) {
                Log.e(TAG, "init: invalid phone-info", e);
            }
        } else if (BDCHelper.isMe()) {
            isDirect = false;

            // BDC's own result text is discarded, and the app sees only "3" or an empty error.
            bdcHelper = new BDCHelper(context, new CallbackListener() {
                @Override
                public void onError(String text) {
                    listener.onError("");
                }

                @Override
                public void onSuccess(String text) {
                    listener.onSuccess("3");
                }
            });
        } else if (HSCHelper.isMe()) {
            isDirect = false;

            // If the constructor throws, hscHelper stays null, and with no xMessageSDK the else
            // branch reports onError.
            try {
                hscHelper = new HSCHelper(context, new CallbackListener() {
                    @Override
                    public void onError(String text) {
                        listener.onError("");
                    }

                    @Override
                    public void onSuccess(String text) {
                        listener.onSuccess("4");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "HSC-" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        // The direct path finishes later, asynchronously, when getBid's callback runs on the UI
        // thread.
        if (isDirect) {
            // 获取accessKeyId
            getBid(context, getApiURL(), context.getPackageName(), new CallbackListener() {
                @Override
                public void onError(String text) {
                    listener.onError("");
                }

                @Override
                public void onSuccess(String accessKeyId) {
                    Log.i(TAG, String.format("init: accessKeyId=%s", accessKeyId));
                    if (!TextUtils.isEmpty(accessKeyId)) {
                        // messageSDK stays as it was when the key is empty, so a key from an
                        // earlier init can still count as success here.
                        messageSDK = MessageSDK.getInstance(context.getPackageName(), accessKeyId);
                    }
                    if (messageSDK == null) {
                        listener.onError("");
                    } else {
                        if (messageSDK.isRunningCloud()) {
                            // The handler is attached only on cloud, but "1" is reported either
                            // way.
                            messageSDK.setMessageHandler(messageHandler);
                        }
                        listener.onSuccess("1");
                    }
                }
            });
        } else {
            if (bdcHelper != null) {
                // The handler is attached only if onStart succeeds; here, BDC and HSC report to
                // the listener only through their own constructor callbacks.
                if (bdcHelper.onStart()) {
                    bdcHelper.setMessageHandler(xMessageHandler);
                }
            } else if (hscHelper != null) {
                hscHelper.setMessageHandler(xMessageHandler);
            } else if (xMessageSDK == null) {
                listener.onError("");
            } else {
                // "2" is reported even off cloud, and only the handler attachment depends on the
                // cloud check.
                if (xMessageSDK.isRunningOnCloud()) {
                    xMessageSDK.setMessageHandler(xMessageHandler);
                }
                listener.onSuccess("2");
            }
        }
    }

    // 是否运行在云手机上
    public static boolean isRunningOnCloud() {
        boolean result = false;

        // Any BDC helper counts as cloud without being asked.
        if (bdcHelper != null) {
            result = true;
        } else if (hscHelper != null) {
            result = hscHelper.isRunningOnCloud();
        } else {
            if (isDirect) {
                result = (messageSDK != null && messageSDK.isRunningCloud());
            } else {
                result = (xMessageSDK != null && xMessageSDK.isRunningOnCloud());
            }
        }

        return result;
    }

    public static boolean isTestEnv() {
        return underTestEnv;
    }

    // 支付拦截
    public static boolean paymentInterception(final String orderUrl, final boolean onlyOnCloud) {
        // The public overload passes a null SendListener.
        return paymentInterception(orderUrl, onlyOnCloud, null);
    }

    // 支付拦截
    private static boolean paymentInterception(final String orderUrl, final boolean onlyOnCloud, SendListener listener) {
        Toast.makeText(activity, "Entered", Toast.LENGTH_SHORT).show();
        boolean needSend = false;
        // marker stays 0 on the phone-info path and is only shown in the debug Toast.
        int marker = 0;

        if (isDirect) {
            marker = 100;
            // Direct mode ignores onlyOnCloud.
            needSend = (messageSDK != null && messageSDK.isRunningCloud());
        } else if (bdcHelper != null) {
            marker = 200;
            needSend = !onlyOnCloud || bdcHelper.isRunningOnCloud();
        } else if (hscHelper != null) {
            marker = 300;
            needSend = !onlyOnCloud || hscHelper.isRunningOnCloud();
        } else {
            needSend = (xMessageSDK != null && (!onlyOnCloud || xMessageSDK.isRunningOnCloud()));
        }

        Toast.makeText(activity, String.format("needSend%d=%s", marker, needSend), Toast.LENGTH_SHORT).show();

        // With onlyOnCloud false the cloud check is skipped, except in direct mode, which sends only
        // on cloud. Direct and phone-info sends return true without waiting for delivery; BDC and
        // HSC return their own result.
        if (needSend) {
            Toast.makeText(activity, "Before sendMessage.", Toast.LENGTH_SHORT).show();

            JSONObject json = new JSONObject();

            try {
                // Payload shape: {"type":"payUrl","url":<orderUrl>}.
                json.put("type", "payUrl");
                json.put("url", orderUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (isDirect) {
                // The listener may be null when called through the public overload.
                messageSDK.sendMessage(json.toString(), listener);
            } else if (bdcHelper != null) {
                // BDC and HSC return their own send result instead of the true below.
                return bdcHelper.sendMessage(json.toString());
            } else if (hscHelper != null) {
                return hscHelper.sendMessage(json.toString());
            } else {
                xMessageSDK.sendMessage(json.toString());
            }

            return true;
        }

        return false;
    }

    // 发送消息
    public static void sendMessage(String message) {
        if (isDirect) {
            messageSDK.sendMessage(message, null);
        } else if (bdcHelper != null) {
            bdcHelper.sendMessage(message);
        } else if (hscHelper != null) {
            hscHelper.sendMessage(message);
        } else {
            xMessageSDK.sendMessage(message);
        }
    }

    /**
     * Plain substring swaps of the hostnames, so repeated calls with the same flag change nothing:
     * after the first true call, //test.api. no longer contains //api.
     */
    public static void switchTestEnv(boolean isTest) {
        underTestEnv = isTest;
        if (underTestEnv) {
            apiBaseUrl = apiBaseUrl.replace("//api.", "//test.api.");
            defaultBidUrl = defaultBidUrl.replace("//cdn.", "//test.cdn.");
        } else {
            apiBaseUrl = apiBaseUrl.replace("//test.api.", "//api.");
            defaultBidUrl = defaultBidUrl.replace("//test.cdn.", "//cdn.");
        }
    }
}
