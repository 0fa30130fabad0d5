/*
 * Drives MessageSdkHelper through its direct server path. apiBaseUrl and restApiUrl are pointed at
 * a MessageServerStandIn, and the cloud files name the cid, service id, mtoken, config and pay
 * string. Init must register, connect with the right query, and report "ok1". Then a send is
 * acked, a payment URL is forwarded, a server push arrives, and setUserID causes a fresh
 * connection that carries the uid.
 */
package com.caldarex.messagesdk;

import static com.caldarex.messagesdk.TestEnv.await;
import static org.junit.Assert.*;

import android.app.Activity;
import com.caldarex.messagesdk.entity.MessageInfo;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.messagesdk.MessageServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class DirectPathTest {
    @Test
    public void directBackendRegistersConnectsSendsAndReceives() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String pkg = activity.getPackageName();
        MessageServerStandIn server = MessageServerStandIn.start(pkg, "bid7", "cid7");
        // apiBaseUrl is a private static field, so it is set by reflection; restApiUrl can be
        // assigned directly.
        Field api = MessageSdkHelper.class.getDeclaredField("apiBaseUrl");
        api.setAccessible(true);
        api.set(null, server.baseUrl());
        ApiEndpoints.restApiUrl = server.baseUrl() + "/s/rest/api";
        // Arguments go in pairs of file name and contents, all read from the cloud file directory.
        TestEnv.cloudFiles("system-info", "cloud\n", pkg + "-cid", "cid7\n", pkg + "-serviceid", "sv1",
                pkg + "-mtoken", "mt", pkg + "-config", "{\"cfg\":1}", "cid7-paystr", "{\"clientType\":3,\"payStr\":\"ps\"}");
        TestEnv.Results results = new TestEnv.Results();
        List<MessageInfo> got = new CopyOnWriteArrayList<>();
        MessageSdkHelper.init(activity, got::add, results);
        await(() -> !server.connections().isEmpty());
        assertEquals(List.of("ok1"), results);
        Map<String, String> q = server.connections().get(0);
        // The cid read from "<pkg>-cid" is sent with an "m_" prefix, and its trailing newline is
        // dropped.
        assertEquals("m_cid7", q.get("cid"));
        assertEquals("sv1", q.get("did"));
        assertEquals("bid7", q.get("appId"));
        assertTrue(server.registers().get(0).contains("\"mtoken\":\"mt\""));

        MessageSDK sdk = MessageSdkHelper.messageSDK;
        List<Boolean> sent = new CopyOnWriteArrayList<>();
        // sendMessage returns the message at once, and the ack callback fires later on another
        // thread.
        assertEquals("hi", sdk.sendMessage("hi", (ok, mid) -> sent.add(ok)).getPayload());
        await(() -> !sent.isEmpty());
        assertEquals(List.of(true), sent);
        assertTrue(server.received().contains("hi"));
        assertTrue(MessageSdkHelper.paymentInterception("https://pay.example/o3", true));
        await(() -> server.received().stream().anyMatch(p -> p.contains("pay.example")));

        server.push("srv");
        await(() -> got.size() == 1);
        assertEquals("srv", got.get(0).getPayload());
        // Messages pushed by this server carry the server's mid, here "S1".
        assertEquals("S1", got.get(0).getMid());

        // Both values come from the "cid7-paystr" JSON file.
        assertEquals(3, sdk.getClientType());
        assertEquals("ps", sdk.getPayStr());
        // trim is needed because readFile adds a newline after every line, the last one included.
        assertEquals("{\"cfg\":1}", MessageSdkHelper.getInitMessage().trim());
        assertTrue(MessageSdkHelper.isRunningOnCloud());

        sdk.setUserID("u9");
        // The newest connection is checked, since setting a user id opens a new connection with a
        // uid query value.
        await(() -> "u9".equals(server.connections().get(server.connections().size() - 1).get("uid")));
    }
}
