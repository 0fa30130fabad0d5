/*
 * Checks VeMessageChannelClient.init against MessageChannelServiceStandIn registered in the
 * Robolectric application. With the service present and a key, the expected events are state 1 and
 * then init, and isCloudRuntime becomes true. An empty key must end in failure 5, and an
 * unregistered service in failure 4. In both failing cases the client does not count as a cloud
 * runtime. The first test uses the singleton, while the others build fresh clients so that no
 * state carries over.
 */
package com.caldarex.msgchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.caldarex.msgchannel.api.VeMessageChannelClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.msgchannel.MessageChannelServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ChannelInitTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Events events = new Events();

    @Test
    public void initBindsConnectsAndRunsTheSnifferHandshake() {
        MessageChannelServiceStandIn.register(app, "{}");
        VeMessageChannelClient.getInstance().init(app, "uid", "key", events);
        // idle(0) runs only tasks already due, so the whole bind and handshake is expected without
        // any delayed step.
        Events.idle(0);
        assertEquals(List.of("state 1", "init"), events.list);
        assertTrue(VeMessageChannelClient.getInstance().isCloudRuntime());
    }

    @Test
    public void aRefusedKeyFailsWith5() {
        MessageChannelServiceStandIn.register(app, "{}");
        VeMessageChannelClient refused = new VeMessageChannelClient();
        refused.init(app, "uid", "", events);
        // Failures get up to one second of looper time, and exactly one failure line is expected.
        Events.idle(1000);
        assertEquals(List.of("failed 5"), events.list);
        assertFalse(refused.isCloudRuntime());
    }

    @Test
    public void noServiceFailsWith4() {
        VeMessageChannelClient client = new VeMessageChannelClient();
        client.init(app, "uid", "key", events);
        Events.idle(1000);
        assertEquals(List.of("failed 4"), events.list);
        assertFalse(client.isCloudRuntime());
    }
}
