/*
 * Checks the small helpers: how httpGet joins a query and reports HTTP errors, how readFile and
 * getCid read lines, and how switchTestEnv changes the host getApiURL returns.
 */
package com.caldarex.messagesdk;

import static org.junit.Assert.*;

import android.os.Environment;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.messagesdk.MessageServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void httpGetJoinsQueryAndGivesNullOnHttpError() throws Exception {
        MessageServerStandIn server = MessageServerStandIn.start("a.b", "bid11", "c11");
        String api = server.baseUrl() + "/sdk/android/index";
        // The URL has no '?', so the query is joined with one.
        assertEquals("bid11", new JSONObject(XMessageSDK.httpGet(api, "pkg_name=a.b&cid=x"))
                .getJSONObject("data").getString("bid"));
        // The URL already has a query, so the extra part is appended with '&'; both forms reach
        // the same endpoint.
        assertEquals("bid11", new JSONObject(XMessageSDK.httpGet(api + "?cid=x", "pkg_name=a.b"))
                .getJSONObject("data").getString("bid"));
        // An error status gives null, not an exception.
        assertNull(XMessageSDK.httpGet(server.baseUrl() + "/missing", "x=1"));
    }

    @Test
    public void readFileGetCidAndTestEnvUrls() throws Exception {
        TestEnv.cloudFiles("a.b-cid", "c11\nsecond");
        String dir = Environment.getExternalStorageDirectory() + "/hmcp-apkinfos/";
        // Every line, the last one included, is followed by "\n": "c11\nsecond" is read back as
        // "c11\nsecond\n".
        assertEquals("c11\nsecond\n", XMessageSDK.readFile(dir + "a.b-cid"));
        assertNull(XMessageSDK.readFile(dir + "none"));
        // getCid reads "<pkg>-cid" in the hmcp-apkinfos directory and returns null when that file
        // is missing.
        assertEquals("c11\nsecond\n", MessageSdkHelper.getCid("a.b"));
        assertNull(MessageSdkHelper.getCid("x.y"));

        assertEquals("https://api.ysy.cloudmsg.example/sdk/android/index", MessageSdkHelper.getApiURL());
        // Switching on gives the test host, and switching off gives the production URL back, so
        // the switch is not one-way.
        MessageSdkHelper.switchTestEnv(true);
        assertTrue(MessageSdkHelper.isTestEnv());
        assertEquals("https://test.api.ysy.cloudmsg.example/sdk/android/index", MessageSdkHelper.getApiURL());
        MessageSdkHelper.switchTestEnv(false);
        assertEquals("https://api.ysy.cloudmsg.example/sdk/android/index", MessageSdkHelper.getApiURL());
    }
}
