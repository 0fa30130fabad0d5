/*
 * Two layers of messaging for a cloud phone. The static helpers read fixed files, run blocking
 * HTTP GETs and switch a shared test mode. An instance wraps one WebSocketCloud connection and
 * forwards incoming text to the handler set through setMessageHandler. A main-thread Handler sends
 * a ping every 15 seconds while connected. Test mode replaces the phone-info, config-info and
 * cloud check with static values that can be set.
 */
package com.caldarex.messagesdk;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.caldarex.messagesdk.socket.WebSocketCloud;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class XMessageSDK {
    public static final String TAG = XMessageSDK.class.getName();

    /**
     * The test-mode fields are static, so the setters affect every instance and every static call.
     */
    private static boolean isTestMode = false;
    private static boolean testIsRunningOnCloud = true;
    private static String testPhoneInfo = "{\"ws_url\":\"ws://203.0.113.10:9801/ws/messages\",\"token\":\"YOUR_TOKEN\",\"phone_id\":\"demo_phone_id_001\"}";
    private static String testConfigInfo = "{}";

    // 获取外部存储目录
    public static String getExternalStorageDir() {
        // Returns null when storage is not mounted; getCid's String.format then writes the text
        // null as the path prefix.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        return null;
    }

    // 获取phone-info
    public static String getPhoneInfo() {
        if (isTestMode) {
            return testPhoneInfo;
        } else {
            // readFile returns null when the file is absent, and init then skips the phone-info
            // path.
            return readFile("/ysy/phone-info");
        }
    }

    // http请求
    public static String httpGet(String url, String querys) {
        String result = null;

        HttpURLConnection c = null;
        try {
            if (!TextUtils.isEmpty(querys)) {
                // Picks ? or & by whether the URL already has a query: "a?x=1" with "b=2" gives
                // "a?x=1&b=2".
                url += String.format("%s%s", (url.contains("?") ? "&" : "?"), querys);
            }

            c = (HttpURLConnection) (new URL(url).openConnection());
            // Every line gets a trailing newline, so a body of ok returns "ok\n". Any exception,
            // including an error status that makes getInputStream throw, yields null.
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
            StringBuilder buf = new StringBuilder();
            String line = null;
            while ((line = in.readLine()) != null) {
                buf.append(line + "\n");
            }
            result = buf.toString();
        } catch (Exception e) {
            Log.e(TAG, "httpGet: ", e);
        } finally {
            if (c != null) try {
                c.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "httpGet2: ", e);
            }
        }

        return result;
    }

    // 读取文件
    public static String readFile(String fileName) {
        // Returns null on any error, "" for an empty file, and otherwise each line followed by a
        // newline.
        String result = null;

        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileInputStream = new FileInputStream(fileName);
            inputStreamReader = new InputStreamReader(fileInputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line + "\n");
            }
            result = stringBuilder.toString();
        } catch (Exception e) {
            Log.e(TAG, String.format("readFile: %s %s", fileName, e.getMessage()));
        } finally {
            // Each stream is closed in its own try, so one failing close does not skip the others.
            if (inputStreamReader != null) try {
                inputStreamReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (fileInputStream != null) try {
                fileInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bufferedReader != null) try {
                bufferedReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    // 设置是否启动测试模式
    public static void setIsTestMode(boolean enable) {
        isTestMode = enable;
    }

    // 设置测试时的配置
    public static void setTestConfigInfo(String data) {
        testConfigInfo = data;
    }

    // 设置测试时的phone-info
    public static void setTestPhoneInfo(String data) {
        testPhoneInfo = data;
    }

    private WebSocketCloud webSocket;
    private XMessageHandler messageHandler = null;
    /**
     * Bound to the main looper, so the ping loop runs on the main thread whatever thread builds
     * the object.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reschedules itself on every run and pings only while connected, so the loop keeps going
     * across connection drops; disconnect stops it and a send that reconnects starts it again.
     */
    private final Runnable runnable = new Runnable() {
        public void run() {
            if (webSocket != null && webSocket.isConnected()) {
                // 发送心跳包
                webSocket.sendPing();
                Log.i(TAG, "run: Ping.");
            }
            handler.postDelayed(this, 15 * 1000);
        }
    };

    // 构造函数
    public XMessageSDK(String url, String pid, String token, String sid) {
        // messageHandler is read at each message, so a handler set after connect applies to later
        // messages, and earlier ones are only logged.
        webSocket = new WebSocketCloud(new XMessageHandler() {
            @Override
            public void onReceiveMessage(String text) {
                if (messageHandler != null) {
                    messageHandler.onReceiveMessage(text);
                } else {
                    Log.i(TAG, String.format("onReceiveMessage: %s", text));
                }
            }
        });

        webSocket.connect(url, pid, token, sid);

        // 开启心跳
        handler.postDelayed(runnable, 15 * 1000);
    }

    // 断开连接
    public void disconnect() {
        // Removing the pending runnable stops the ping loop, and errors from the socket's
        // disconnect are swallowed.
        handler.removeCallbacks(runnable);
        if (webSocket != null) {
            try {
                webSocket.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 获取config-info
    public String getConfigInfo() {
        if (isTestMode) {
            return testConfigInfo;
        } else {
            return XMessageSDK.readFile("/ysy/config-info");
        }
    }

    public boolean isConnected() {
        // Reports false when there is no socket.
        return (webSocket != null) ? webSocket.isConnected() : false;
    }

    // 是否运行在YSY云环境下
    public boolean isRunningOnCloud() {
        if (isTestMode) {
            return testIsRunningOnCloud;
        } else {
            // Cloud status is whether the same phone-info file read by getPhoneInfo exists.
            return new File("/ysy/phone-info").exists();
        }
    }

    // 发送消息
    public void sendMessage(String message) {
        if (!webSocket.isConnected()) {
            // The ping timer is restarted after a reconnect so the next ping comes a full interval
            // later.
            webSocket.reconnect();
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 15 * 1000);
        }

        // 发送消息
        webSocket.sendMessage(message);
    }

    // 设置消息处理对象
    public void setMessageHandler(XMessageHandler handler) {
        // May be set to null, and incoming messages are then logged instead.
        messageHandler = handler;
    }
}
