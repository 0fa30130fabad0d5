/*
 * Singleton client that registers the app with a REST endpoint, opens a WebSocket to the returned
 * message server, and exchanges JSON messages with acknowledgement-based retry. initialize detects
 * the cloud environment and starts register. A successful register stores server info and sign,
 * then connectSocket opens the socket, and onConnect starts a 20-second ping. sendMessage builds a
 * Message with a unique mid and passes it to sendWithRetry, which sends it or repairs the missing
 * stage, then schedules a retry; an ack or the third attempt ends it through handleSendResult.
 * Flags and maps are shared between caller threads, the scheduler thread and socket callbacks.
 */
package com.caldarex.messagesdk;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.caldarex.messagesdk.util.CloudEnvUtils;
import com.caldarex.messagesdk.util.RegistParams;
import com.caldarex.messagesdk.util.RegistTask;
import com.caldarex.messagesdk.util.SdkLog;
import com.caldarex.messagesdk.entity.Action;
import com.caldarex.messagesdk.entity.CidInfo;
import com.caldarex.messagesdk.entity.ClientInfo;
import com.caldarex.messagesdk.entity.DeviceInfo;
import com.caldarex.messagesdk.entity.FutureCount;
import com.caldarex.messagesdk.entity.Message;
import com.caldarex.messagesdk.entity.MessageInfo;
import com.caldarex.messagesdk.entity.MsgServInfo;
import com.caldarex.messagesdk.entity.PayStrInfo;
import com.caldarex.messagesdk.entity.RegistRequest;
import com.caldarex.messagesdk.entity.RegistRequestData;
import com.caldarex.messagesdk.entity.RegistResult;
import com.caldarex.messagesdk.socket.OnWebSocketListener;
import com.caldarex.messagesdk.socket.WebSocketClient;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MessageSDK {

    private static final String TAG = MessageSDK.class.getName();
    /**
     * Send-result listeners keyed by mid. Each is called at most once, by handleSendResult, and
     * then removed.
     */
    private ConcurrentHashMap<String, SendListener> sendListeners = new ConcurrentHashMap();
    private Future heartbeatFuture;
    /**
     * Set by setUserID when it closes a live socket, so that onDisConnect reopens it once with the
     * new uid.
     */
    private boolean pendingReconnect;

    private boolean connected;
    private WebSocketClient webSocketClient;
    private Gson jsonParser;
    private MsgServInfo msgServInfo;
    private PayStrInfo payStrInfo;
    private String sign;
    private String appId;
    private String packageName;
    private String uid;
    private CidInfo cidInfo;
    private boolean runningCloud;
    private ScheduledExecutorService scheduler;
    /**
     * Counts register replies. Once it reaches 2, a failed reply no longer triggers another
     * register, and nothing here resets it.
     */
    private int registerAttempts = 0;
    /**
     * Together with lastPayload, suppresses a repeat of the same payload within 200 ms.
     */
    private long lastSendTime;
    /**
     * Numeric part of the last generated mid, kept so that mids strictly increase.
     */
    private long lastMid;
    private String lastPayload;
    private boolean registering = false;
    /**
     * Retry state per mid: the attempt count and the pending scheduled retry.
     */
    private ConcurrentHashMap<String, FutureCount> futureCounts;
    private OnWebSocketListener socketListener = new OnWebSocketListener() {
        @Override
        public void onConnect() {
            connected = true;
            startHeartbeat();
        }

        @Override
        public void onDisConnect() {
            connected = false;
            stopHeartbeat();
            // The flag is cleared after connectSocket, so only the disconnect that setUserID
            // caused reconnects.
            if (pendingReconnect) {
                connectSocket();
                pendingReconnect = false;
            }
        }

        @Override
        public void onError() {
            connected = false;
        }

        @Override
        public void onMessage(String message) {
            try {
                Message mes = jsonParser.fromJson(message, Message.class);
                // An ack of 1 is the server's acknowledgement of a sent message, which cancels its
                // retry and reports success; type 1 is an incoming message. Any parse error,
                // including a null result, is only logged.
                if (mes.getAck() == 1) {//发消息的响应
                    handleSendResult(true, mes);
                } else if (mes.getType() == 1) {//收消息
                    MessageInfo messageInfo = new MessageInfo(mes.getMid(), mes.getPayload());
                    if (messageHandler != null) {
                        messageHandler.onReceiveMessage(messageInfo);
                    }
                }
            } catch (Exception e) {
                SdkLog.w(TAG, e.toString());
            }
        }
    };

    /**
     * Each call makes one attempt. Without server info it re-registers, without a socket it
     * reconnects, and only otherwise does it send the JSON. It then schedules another call in 2
     * seconds. Trace: the first call stores count 1, the second raises it to 2, and the third
     * attempts once more, finds 2 and reports failure, giving at most three attempts over about 4
     * seconds.
     */
    private void sendWithRetry(Message message) {
        if (msgServInfo == null) {
            SdkLog.w(TAG, "try to register again...");
            register();
        } else if (!connected) {
            SdkLog.w(TAG, "try to connect socket again...");
            connectSocket();
        } else {
            try {
                String messageJson = jsonParser.toJson(message);
                webSocketClient.sendMessage(messageJson);
                SdkLog.d(TAG, "socket send message-" + messageJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        FutureCount futureCount = futureCounts.get(message.getMid());
        if (futureCount != null) {
            if (futureCount.getCount() >= 2) {
                handleSendResult(false, message);
                return;
            }
            futureCount.setCount(futureCount.getCount() + 1);
        } else {
            futureCount = new FutureCount();
            futureCount.setCount(1);
        }
        futureCount.setFuture(scheduleRetry(message));
        if (futureCounts.size() < 100) {
            futureCounts.put(message.getMid(), futureCount);
        }
    }

    private void initialize(String packageName, String appId) {
        // One thread runs both the retries and the heartbeat pings, so those tasks never overlap.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        futureCounts = new ConcurrentHashMap<>();
        webSocketClient = new WebSocketClient(socketListener);
        uid = "";
        this.packageName = packageName;
        this.appId = appId;
        runningCloud = false;
        jsonParser = new Gson();

        String systemInfo = CloudEnvUtils.getSystemInfo();
        SdkLog.w(TAG, "systemInfo:" + systemInfo);
        // Outside the cloud environment the SDK stays idle: runningCloud is false and sendMessage
        // returns null.
        if (!"cloud".equals(systemInfo)) {
            Log.w(TAG, "isRunningCloud = false");
            return;
        }
        runningCloud = true;

        cidInfo = CloudEnvUtils.getCidInfo(packageName);
        if (cidInfo == null) {
            SdkLog.w(TAG, "cidInfo can not be null, make sure get cidInfo correctly!");
            return;
        }

        payStrInfo = CloudEnvUtils.getPayStrInfo(cidInfo.getCid());

        register();
    }

    /**
     * Called on an ack and on the final failed attempt. It cancels the pending retry and drops the
     * count, then notifies and removes the listener for that mid.
     */
    private void handleSendResult(boolean result, Message message) {
        SdkLog.d(TAG, "sendMessageResult-" + result + "-" + message.getMid() + "-" + message.getPayload());
        if (futureCounts.containsKey(message.getMid())) {
            Future future = futureCounts.get(message.getMid()).getFuture();
            if (future != null) {
                future.cancel(true);
                futureCounts.remove(message.getMid());
            }
        }
        if (sendListeners.containsKey(message.getMid())) {
            sendListeners.get(message.getMid()).sendResult(result, message.getMid());
            sendListeners.remove(message.getMid());
        }
    }

    private Future scheduleRetry(final Message message) {
        return scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                sendWithRetry(message);
            }
        }, 2, TimeUnit.SECONDS);
    }

    private void register() {
        // Blocks a second request while one is in flight; it is cleared when the reply arrives in
        // onResult.
        if (registering) {
            SdkLog.w(TAG, "isRegistering------");
            return;
        }
        if (cidInfo == null) {
            cidInfo = CloudEnvUtils.getCidInfo(packageName);
        }
        if (cidInfo == null) {
            SdkLog.w(TAG, "cidInfo can not be null, make sure get cidInfo correctly!");
            return;
        }
        if (appId == null) {
            SdkLog.w(TAG, "accessKeyId can not be null,please init MessageSdk with accessKeyId!");
            return;
        }
        registering = true;
        RegistParams registParams = new RegistParams();
        registParams.type = 2;
        registParams.setRequestType(2);
        registParams.setUrl(ApiEndpoints.restApiUrl);
        RegistTask registTask = new RegistTask() {
            @Override
            //获取注册任务body数据
            public String buildRequestBody() {
                RegistRequest registRequest = new RegistRequest();
                RegistRequestData data = new RegistRequestData();
                data.setCpid(appId);
                data.setCid(cidInfo.getCid());
                data.setServiceId(cidInfo.getServiceId());
                data.setUid(uid);
                data.setPackageName(packageName);
                data.setMtoken(cidInfo.getMtoken());

                Action action = new Action();
                action.setActId(106);

                registRequest.setAction(action);
                registRequest.setDeviceInfo(new DeviceInfo());
                registRequest.setClientInfo(new ClientInfo());
                registRequest.setData(data);
                return jsonParser.toJson(registRequest);
            }

            @Override
            public void onResult(int status, String response) {
                super.onResult(status, response);
                registering = false;

                if (status == 200 && !TextUtils.isEmpty(response)) {
                    RegistResult result = null;
                    try {
                        result = jsonParser.fromJson(response, RegistResult.class);
                    } catch (Exception e) {
                        SdkLog.d(TAG, e.toString());
                    }
                    // Each reply counts as an attempt. Trace: the first reply fails, the count
                    // becomes 1 and register runs again; the second fails, the count becomes 2 and
                    // it stops. A success connects the socket instead.
                    registerAttempts++;
                    if (result != null && result.getCode() == 0) {
                        msgServInfo = result.getData().getMsgServInfo();
                        sign = result.getData().getSign();
                        connectSocket();
                        return;
                    } else if (registerAttempts >= 2) {
                        return;
                    }
                } else {
                    SdkLog.w(TAG, "requestRegister-onError:code =" + status + ";response = " + response);
                    registerAttempts++;
                    if (registerAttempts >= 2) {
                        return;
                    }
                }
                register();
            }

        };
        // From API 11 on, the task goes to the thread pool executor rather than the default serial
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            registTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, registParams);
        } else {
            registTask.execute(registParams);
        }
    }

    private void connectSocket() {
        if (msgServInfo == null) {
            register();
            return;
        }
        if (cidInfo == null) {
            SdkLog.w(TAG, "cidInfo can not be null, make sure get cidInfo correctly!");
            return;
        }
        // Trace with uid "", cid "c1" and serviceId "s1": the query becomes
        // "uid=&cid=m_c1&did=s1&appId=...". The cid carries the same "m_" prefix as a message's
        // from field, and the serviceId is sent as did.
        String params = String.format("uid=%s&cid=%s%s&did=%s&appId=%s&packageName=%s&sign=%s",
                uid, "m_", cidInfo.getCid(), cidInfo.getServiceId(), appId, packageName, sign);
        String url = String.format("ws://%s:%s/websocket?%s", msgServInfo.getServerIp(), msgServInfo.getServerPort(), params);
        try {
            // the query carries the sign, so only the endpoint is logged
            SdkLog.d(TAG, "socket connect URL: " + String.format("ws://%s:%s/websocket", msgServInfo.getServerIp(), msgServInfo.getServerPort()));
            webSocketClient.connect(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startHeartbeat() {
        // Cancels any earlier ping task first, so repeated onConnect calls never leave two
        // heartbeats running.
        stopHeartbeat();
        heartbeatFuture = scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                webSocketClient.sendPing();
            }
        }, 20, 20, TimeUnit.SECONDS);
    }

    private void stopHeartbeat() {
        if (heartbeatFuture != null) {
            heartbeatFuture.cancel(true);
        }
    }

    protected MessageHandler messageHandler;

    private static MessageSDK instance;

    private MessageSDK(String packageName, String appId) {
        initialize(packageName, appId);
    }

    /**
     * Only the first call's packageName and appId are used; later calls return the existing
     * instance whatever values they pass.
     */
    public static MessageSDK getInstance(String packageName, String appId) {
        synchronized (MessageSDK.class) {
            if (instance == null) {
                instance = new MessageSDK(packageName, appId);
            }
            return instance;
        }
    }

    /**
     * 请使用 {@link #getInstance(String, String)}
     */
    @Deprecated
    public static MessageSDK getInstance(String packageName, String accessKeyId, String accessKeySecret) {
        // accessKeySecret is ignored, and accessKeyId is used as the appId.
        synchronized (MessageSDK.class) {
            return getInstance(packageName, accessKeyId);
        }
    }

    public static MessageSDK init(String packageName, String appId) {
        synchronized (MessageSDK.class) {
            return getInstance(packageName, appId);
        }
    }

    /**
     * 请使用 {@link #init(String, String)}
     */
    @Deprecated
    public static MessageSDK init(String packageName, String accessKeyId, String accessKeySecret) {
        synchronized (MessageSDK.class) {
            return MessageSDK.getInstance(packageName, accessKeyId, accessKeySecret);
        }
    }

    public void disConnect() {
        if (webSocketClient != null) {
            webSocketClient.disconnect();
        }
    }


    /**
     * 获取当前客户端类型（用户应用调用）
     *
     * @return 客户端类型，未获取到时为 -1
     */
    public int getClientType() {
        return payStrInfo != null ? payStrInfo.getClientType() : -1;
    }

    /**
     * 获取配置信息（用户应用调用）
     */
    public String getConfigInfo() {
        return CloudEnvUtils.getConfigInfo(packageName);
    }

    public String getPayStr() {
        return payStrInfo != null ? payStrInfo.getPayStr() : null;
    }

    /**
     * Reflects only the system-info check made in initialize; it stays true even when cidInfo
     * could not be read.
     */
    public boolean isRunningCloud() {
        return runningCloud;
    }

    /**
     * 应用发消息给云机（用户应用调用）。
     *
     * @param payload      消息内容
     * @param sendListener 消息发送结果回调
     */
    public MessageInfo sendMessage(String payload, SendListener sendListener) {
        if (!runningCloud) {
            SdkLog.w(TAG, "isRunningCloud is false");
            return null;
        }
        if (cidInfo == null) {
            SdkLog.w(TAG, "cidInfo can not be null, make sure get cidInfo correctly!");
            return null;
        }

        // Trace: sending "a" at 1000 ms and again at 1150 ms returns null the second time, while a
        // send at 1250 ms or with another payload goes through. The time and payload are recorded
        // before the send is attempted.
        if (System.currentTimeMillis() - lastSendTime < 200 && TextUtils.equals(payload, lastPayload)) {
            SdkLog.w(TAG, "same payload in 200ms :" + payload);
            return null;
        }
        lastSendTime = System.currentTimeMillis();
        lastPayload = payload;

        Message message = new Message();
        String mid;
        synchronized (this) {
            // the millisecond clock, one past the last mid when two sends share a millisecond
            mid = "M" + (lastMid = Math.max(System.currentTimeMillis(), lastMid + 1));
        }
        message.setMid(mid);
        message.setPayload(payload);
        message.setFrom("m_" + cidInfo.getCid());
        message.setTo(cidInfo.getCid());
        message.setType(1);
        message.setUid(uid);
        message.setAck(0);
        MessageInfo messageInfo = new MessageInfo(mid, payload);
        // A listener is stored only while fewer than 100 messages have retry state. Otherwise the
        // send still goes ahead, but with no result callback.
        if (futureCounts.size() < 100) {
            if (sendListener != null) {
                sendListeners.put(mid, sendListener);
            }
        }
        sendWithRetry(message);

        // A non-null return only means the message was handed to sendWithRetry under this mid; the
        // outcome arrives through sendListener.
        return messageInfo;
    }

    public void setDebug(boolean debug) {
        SdkLog.debug = debug;
    }

    public void setMessageHandler(MessageHandler handler) {
        messageHandler = handler;
    }

    /**
     * 设置用户ID：已连接时断开连接，断开后重新连接；未连接时直接连接
     */
    @Deprecated
    public void setUserID(String userID) {
        // The new uid is used in the next connect URL and in later messages. A connected socket is
        // closed here and reopened from onDisConnect.
        uid = userID;
        if (connected) {
            pendingReconnect = true;
            disConnect();
        } else {
            connectSocket();
        }
    }

}
