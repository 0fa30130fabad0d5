/*
 * Checks that a register the server rejects for an unknown bid is sent exactly twice, and that no
 * connection follows.
 */
package com.caldarex.messagesdk;

import static com.caldarex.messagesdk.TestEnv.await;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.messagesdk.MessageServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class RegisterRetryTest {
    @Test
    public void rejectedRegisterIsRetriedOnceThenDropped() throws Exception {
        MessageServerStandIn server = MessageServerStandIn.start("a.b", "bid6", "c6");
        ApiEndpoints.restApiUrl = server.baseUrl() + "/s/rest/api";
        TestEnv.cloudFiles("system-info", "cloud", "a.b-cid", "c6");
        // The server was started for "bid6", so "unknown-bid" is rejected.
        MessageSDK.init("a.b", "unknown-bid");
        await(() -> server.registers().size() == 2);
        // Waiting 500 ms more after the second register gives a third attempt time to show up.
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
        assertEquals(2, server.registers().size());
        assertTrue(server.registers().get(1).contains("\"cpid\":\"unknown-bid\""));
        assertTrue(server.connections().isEmpty());
    }
}
