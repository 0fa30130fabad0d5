/*
 * Runs one gateway call off the main thread and delivers the result to the model on the main
 * thread. onPreExecute shows the loading view. doInBackground POSTs the JSON body in args[0] and
 * turns the reply, or the failure, into a TaskMessage. onPostExecute then hands that message to
 * model.taskCallBack. Network and JSON failures become a status rather than an exception, so the
 * model learns of them through the same callback.
 */
package com.bramelio.plugin.core.task;

import android.os.AsyncTask;

import com.bramelio.plugin.conf.PluginConfig;
import com.bramelio.plugin.conf.code.FUNCODE_CODE;
import com.bramelio.plugin.conf.code.SERVICE_CODE;
import com.bramelio.plugin.conf.flags.BRAMELIO_ERROR_CODE;
import com.bramelio.plugin.core.task.dto.TaskMessage;
import com.bramelio.plugin.log.LogUtils;
import com.bramelio.plugin.model.impl.Model;
import com.bramelio.plugin.utils.StringUtils;
import com.bramelio.plugin.view.BramelioLoading;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向支付网关发送一个功能的请求，应答交给model的taskCallBack(主线程)
 */
public class ServiceTask extends AsyncTask<String, Void, TaskMessage> {

    private final Model model;
    private final SERVICE_CODE serviceCode;
    private final FUNCODE_CODE function;
    private final BramelioLoading loading;

    public ServiceTask(Model model, SERVICE_CODE serviceCode, FUNCODE_CODE function, BramelioLoading loading) {
        this.model = model;
        this.serviceCode = serviceCode;
        this.function = function;
        this.loading = loading;
    }

    @Override
    protected void onPreExecute() {
        if (loading != null && !loading.isShowing()) {
            loading.show();
        }
    }

    @Override
    protected TaskMessage doInBackground(String... args) {
        // taskStatus defaults to 0, which is SUCCESS, so each path below must set the status it
        // means.
        TaskMessage message = new TaskMessage(function);
        HttpURLConnection conn = null;
        try {
            LogUtils.d(serviceCode + " " + function.getCode());
            // The function code goes in the query string as well as in the body. For example,
            // ORDER_INIT posts to gatewayUrl?funcode=B001.
            conn = (HttpURLConnection) new URL(PluginConfig.gatewayUrl + "?funcode=" + function.getCode())
                    .openConnection();
            conn.setConnectTimeout(PluginConfig.netTimeOut);
            conn.setReadTimeout(PluginConfig.netTimeOut);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(args[0].getBytes("UTF-8"));
            out.close();

            // An HTTP error status makes getInputStream throw an IOException, which falls into the
            // PE002 branch.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            in.close();
            // Decoding only after the whole body has arrived keeps a multi-byte character intact
            // when it is split across two reads.
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                message.mask.put(key, json.get(key));
            }
            message.errorCode = json.optString("errorCode", null);
            message.respMsg = json.optString("respMsg", null);
            // A blank errorCode means success. {"tn":"x"} gives SUCCESS, while
            // {"errorCode":"PE004"} gives ERROR and keeps the gateway's own code.
            message.taskStatus = StringUtils.isBlank(message.errorCode) ? TaskMessage.SUCCESS : TaskMessage.ERROR;
        } catch (SocketTimeoutException e) {
            // This catch must come before the IOException catch, because SocketTimeoutException is
            // an IOException. On a time-out, errorCode and respMsg stay null.
            message.taskStatus = TaskMessage.NET_TIME_OUT;
        } catch (IOException | JSONException e) {
            LogUtils.e(e);
            message.taskStatus = TaskMessage.ERROR;
            message.errorCode = BRAMELIO_ERROR_CODE.PE002.name();
            message.respMsg = BRAMELIO_ERROR_CODE.PE002.getErrorMsg();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return message;
    }

    @Override
    protected void onPostExecute(TaskMessage message) {
        model.taskCallBack(message);
    }
}
