/*
 * Checks the send rules: a payload is refused while the same payload is still in flight, a message
 * with no ack ends with a false callback, and quick sends still get distinct mids that are all
 * acked.
 */
package com.caldarex.messagesdk;

import static com.caldarex.messagesdk.TestEnv.await;
import static org.junit.Assert.*;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.messagesdk.MessageServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SendRulesTest {
    @Test
    public void samePayloadGuardAndGivingUpWithoutAck() throws Exception {
        MessageServerStandIn server = MessageServerStandIn.start("a.b", "bid5", "c5");
        ApiEndpoints.restApiUrl = server.baseUrl() + "/s/rest/api";
        TestEnv.cloudFiles("system-info", "cloud", "a.b-cid", "c5");
        MessageSDK sdk = MessageSDK.init("a.b", "bid5");
        List<String> results = new CopyOnWriteArrayList<>();
        await(() -> !server.connections().isEmpty());
        assertNotNull(sdk.sendMessage("once", (ok, mid) -> results.add(ok + mid)));
        // The same payload while the first send is in flight returns null instead of a message.
        assertNull(sdk.sendMessage("once", null));
        await(() -> results.size() == 1);
        Thread.sleep(200);
        // After the ack and a 200 ms pause, the same payload is accepted again.
        assertNotNull(sdk.sendMessage("once", null));

        Thread.sleep(5); // a mid is "M" + the millisecond clock
        server.holdAcks(true);
        // With acks held back, the callback gets false together with the mid returned here.
        String mid = sdk.sendMessage("lost", (ok, m) -> results.add(ok + m)).getMid();
        await(() -> results.size() == 2);
        assertEquals("false" + mid, results.get(1));
        // The unacked payload reaches the server three times in all before the SDK gives up.
        await(() -> Collections.frequency(server.received(), "lost") == 3);

        server.holdAcks(false);
        List<String> mids = new CopyOnWriteArrayList<>();
        List<Boolean> acked = new CopyOnWriteArrayList<>();
        for (int i = 0; i < 10; i++) { // several of these share a millisecond
            mids.add(sdk.sendMessage("p" + i, (ok, m) -> acked.add(ok)).getMid());
        }
        // All ten mids must be distinct even when several come from the same millisecond.
        assertEquals(10, new HashSet<>(mids).size());
        await(() -> acked.size() == 10 && !acked.contains(false));
    }
}
