/*
 * Checks that an SDK made with the key-taking init before the cid file exists still registers and
 * connects once the file appears and setUserID is called, and that the key is never sent in the
 * register body.
 */
package com.caldarex.messagesdk;

import static com.caldarex.messagesdk.TestEnv.await;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.messagesdk.MessageServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LateCidTest {
    @Test
    public void deprecatedInitRegistersWithKeyIdOnceCidAppears() throws Exception {
        MessageServerStandIn server = MessageServerStandIn.start("a.b", "bid4", "c4");
        ApiEndpoints.restApiUrl = server.baseUrl() + "/s/rest/api";
        TestEnv.cloudFiles("system-info", "cloud");
        MessageSDK sdk = MessageSDK.init("a.b", "bid4", "secret4");
        // The cid file is written only after init, so init must not need it.
        TestEnv.cloudFiles("a.b-cid", "c4");
        sdk.setUserID("u4");
        await(() -> !server.connections().isEmpty());
        assertEquals("u4", server.connections().get(0).get("uid"));
        // The secret passed to init must not appear anywhere in the register body.
        assertFalse(server.registers().get(0).contains("secret4"));
    }
}
