/*
 * Each instance runs one request. doInBackground opens the connection, writes the body only for
 * POST, reads the whole reply and stores its status in a field. onPostExecute then passes that
 * status and the body to onResult, whose default only logs.
 */
package com.caldarex.messagesdk.util;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends buildRequestBody() to the params' url off the main thread and hands the HTTP status and
 * body to onResult on the main thread; a failed request gives status -1 and a null body.
 */
public abstract class RegistTask extends AsyncTask<RegistParams, Void, String> {
    private static final String TAG = RegistTask.class.getName();
    /**
     * Carries the status from the background thread to onPostExecute; it stays -1 when the request
     * throws.
     */
    private int status = -1;

    public abstract String buildRequestBody();

    public void onResult(int status, String response) {
        SdkLog.d(TAG, "onResult: " + status + " " + response);
    }

    @Override
    protected String doInBackground(RegistParams... params) {
        RegistParams p = params[0];
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(p.getUrl()).openConnection();
            // Connecting and reading each give up after 10 s, which ends in the catch below.
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            if (p.type == 2) {
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            }
            if (p.getRequestType() == 2) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                OutputStream out = c.getOutputStream();
                // buildRequestBody is called only on this branch, and on the background thread.
                out.write(buildRequestBody().getBytes("UTF-8"));
                out.close();
            }
            int code = c.getResponseCode();
            // HTTP errors are read from the error stream, so a 404 with a body gives onResult(404,
            // body). A null error stream leaves the body empty rather than null.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                byte[] b = new byte[4096];
                // Reads until read returns -1, collecting up to 4096 bytes per pass.
                for (int n; (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
                in.close();
            }
            status = code;
            return buf.toString("UTF-8");
        } catch (Exception e) {
            SdkLog.w(TAG, "request failed: " + e);
            status = -1;
            return null;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String response) {
        onResult(status, response);
    }
}
