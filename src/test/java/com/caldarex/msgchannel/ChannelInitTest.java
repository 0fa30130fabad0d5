package com.caldarex.msgchannel;

import static org.junit.Assert.assertEquals;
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
    @Test
    public void initBindsConnectsAndRunsTheSnifferHandshake() {
        Application app = RuntimeEnvironment.getApplication();
        MessageChannelServiceStandIn.register(app, "{}");
        Events events = new Events();
        VeMessageChannelClient.getInstance().init(app, "uid", "key", events);
        Events.idle(0);
        assertEquals(List.of("state 1", "init"), events.list);
        assertTrue(VeMessageChannelClient.getInstance().isCloudRuntime());
    }
}
