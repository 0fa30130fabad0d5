/*
 * Runs MessageSdkHelper end to end against CloudSocketServerStandIn over a real socket.
 * XMessageSDK test mode supplies the phone and config info directly. An init with incomplete phone
 * info must fail. A complete one succeeds and connects with the package name as sid. A pushed
 * message arrives with mid "000", and a sent message plus two payment URLs reach the server.
 * Finally, disconnect must leave nothing queued on the main looper. Results and received messages
 * go into copy-on-write lists because they are read from the test thread.
 */
package com.caldarex.messagesdk;

import static com.caldarex.messagesdk.TestEnv.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.caldarex.messagesdk.entity.MessageInfo;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.messagesdk.CloudSocketServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class XMessagePathTest {
    @Test
    public void phoneInfoBackendConnectsSendsAndReceives() throws Exception {
        CloudSocketServerStandIn server = CloudSocketServerStandIn.start("ph1", "tk1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestEnv.Results results = new TestEnv.Results();
        List<MessageInfo> got = new CopyOnWriteArrayList<>();
        XMessageSDK.setIsTestMode(true);
        XMessageSDK.setTestPhoneInfo("{\"ws_url\":\"" + server.url() + "\"}");
        MessageSdkHelper.init(activity, got::add, results);
        // Phone info with only ws_url, without phone_id and token, is expected to be refused at
        // once.
        assertEquals(List.of("err"), results);

        XMessageSDK.setTestPhoneInfo("{\"ws_url\":\"" + server.url() + "\",\"phone_id\":\"ph1\",\"token\":\"tk1\"}");
        XMessageSDK.setTestConfigInfo("{\"level\":3}");
        MessageSdkHelper.init(activity, got::add, results);
        // The second init appends to the same Results, so the earlier "err" stays first. "ok2"
        // means onSuccess was called with "2".
        assertEquals(List.of("err", "ok2"), results);
        // Success is already recorded when init returns, while the connection itself has to be
        // awaited on both sides.
        await(() -> MessageSdkHelper.xMessageSDK.isConnected() && !server.connections().isEmpty());
        assertEquals(activity.getPackageName(), server.connections().get(0).get("sid"));

        server.push("hello");
        await(() -> got.size() == 1);
        assertEquals("000", got.get(0).getMid());
        assertEquals("hello", got.get(0).getPayload());

        MessageSdkHelper.sendMessage("up");
        assertTrue(MessageSdkHelper.paymentInterception("https://pay.example/o1", true));
        // Passing false still returns true. All three sends are expected at the server, so
        // received() must reach 3 entries.
        assertTrue(MessageSdkHelper.paymentInterception("https://pay.example/o6", false));
        await(() -> server.received().size() == 3);
        assertEquals("up", server.received().get(0));
        // Payment URLs go out as JSON with type payUrl and the url, while the plain message
        // arrived as raw text.
        JSONObject pay = new JSONObject(server.received().get(1));
        assertEquals("payUrl", pay.getString("type"));
        assertEquals("https://pay.example/o1", pay.getString("url"));

        // getInitMessage hands back the config string set through setTestConfigInfo, unchanged.
        assertEquals("{\"level\":3}", MessageSdkHelper.getInitMessage());
        assertTrue(MessageSdkHelper.isRunningOnCloud());
        MessageSdkHelper.disconnect();
        await(() -> !MessageSdkHelper.xMessageSDK.isConnected());
        // getNextScheduledTaskTime is zero only when the looper queue is empty, so any repeating
        // task still posted after disconnect fails here.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()); // no heartbeat left
    }
}
