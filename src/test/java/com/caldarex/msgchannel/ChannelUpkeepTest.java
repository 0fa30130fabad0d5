/*
 * Covers keeping the link alive after Events.connect: heartbeats that hold the connection, their
 * timeout, and recovery once answers resume. It also covers loss of the bound service, a second
 * init, and release, init and destroy broadcasts. Each test starts CONNECTED with an empty event
 * list, and time advances only through Events.idle.
 */
package com.caldarex.msgchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.caldarex.msgchannel.api.VeMessage;
import com.caldarex.msgchannel.api.VeMessageChannelClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.msgchannel.MessageChannelServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ChannelUpkeepTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Events events = new Events();
    private final VeMessageChannelClient client = new VeMessageChannelClient();
    private MessageChannelServiceStandIn service;

    @Before
    public void connect() {
        service = events.connect(client, "{}");
    }

    @Test
    public void heartbeatsKeepTheLinkAndTheirTimeoutDisconnectsUntilA106() {
        // Twenty seconds of answered heartbeats are expected to produce no events at all.
        Events.idle(20000);
        assertEquals(List.of(), events.list);
        service.setAnswering(false);
        VeMessage late = client.sendMessageToClient("late", true, 9000);
        // 8000 ms without answers end in state 2, before the send's own 9000 ms timeout.
        Events.idle(8000);
        assertEquals(List.of("state 2"), events.list);
        Events.idle(1000);
        // The send then times out after the disconnect with code 1, not the code 2 seen in
        // ChannelMessagesTest for a timeout while connected.
        assertEquals("sent 1 " + late.mid, events.list.get(1));
        service.setAnswering(true);
        // Once answers resume, state 1 returns within 1000 ms with no new init event.
        Events.idle(1000);
        assertEquals(List.of("state 2", "sent 1 " + late.mid, "state 1"), events.list);
    }

    @Test
    public void aLostServiceStartsTheRebindLoop() {
        // Calls onServiceDisconnected on the ServiceConnection Robolectric recorded for the bind,
        // as if the service went away.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        Events.idle(200);
        assertEquals(List.of("state 2"), events.list);
        // connects() of 2 shows the client bound again within 200 ms.
        assertEquals(2, service.connects());
    }

    @Test
    public void aSecondInitSkipsTheOldChannelsReleaseOnce() {
        client.init(app, "uid", "key", events);
        Events.idle(0);
        // The first release after a re-init is ignored, so no state 3 follows the re-init's
        // events.
        service.broadcastReleaseChannel();
        Events.idle(0);
        assertEquals(List.of("state 1", "init"), events.list);
    }

    @Test
    public void releaseStopsAndInitRestartsUntilDestroy() {
        service.broadcastReleaseChannel();
        Events.idle(0);
        service.broadcastInit();
        Events.idle(0);
        assertEquals(List.of("state 3", "state 1", "init"), events.list);
        // The init broadcast after a release makes the client connect to the service a second
        // time.
        assertEquals(2, service.connects());
        client.destroy();
        service.broadcastReleaseChannel();
        Events.idle(0);
        // After destroy, the release broadcast adds no event, and a send returns null instead of a
        // VeMessage.
        assertEquals(3, events.list.size());
        assertNull(client.sendMessageToClient("gone", true));
    }
}
