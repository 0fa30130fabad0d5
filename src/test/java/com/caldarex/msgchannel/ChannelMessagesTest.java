/*
 * Exercises message traffic on a client that Events.connect has brought to CONNECTED with extra
 * {"extra":"x"}. It covers acked and timed-out sends, sends and data requests made before a
 * connection exists, messages from the service with and without acks, and the get_extra command.
 * Every test starts from an empty event list, because connect clears the handshake events.
 */
package com.caldarex.msgchannel;

import static org.junit.Assert.assertEquals;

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
public class ChannelMessagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Events events = new Events();
    private final VeMessageChannelClient client = new VeMessageChannelClient();
    private MessageChannelServiceStandIn service;

    @Before
    public void connect() {
        service = events.connect(client, "{\"extra\":\"x\"}");
    }

    @Test
    public void sendsAreAckedOrTimeOut() {
        VeMessage acked = client.sendMessageToClient("hello", true);
        Events.idle(0);
        service.setAnswering(false);
        // With answering off no ack comes back. After the 500 ms timeout given as the third
        // argument, the result is code 2 instead of 0.
        VeMessage lost = client.sendMessageToClient("lost", true, 500);
        Events.idle(500);
        assertEquals(List.of("hello", "lost"), service.received());
        // Each send result carries the mid of the VeMessage that sendMessageToClient returned,
        // which ties results to sends.
        assertEquals(List.of("sent 0 " + acked.mid, "sent 2 " + lost.mid), events.list);
    }

    @Test
    public void aSendWhileNotConnectedFailsWith3() {
        VeMessageChannelClient idle = new VeMessageChannelClient();
        idle.init(app, "uid2", "key", events);
        // The send is made right after init with no idling, before the bind completes. Failure 3
        // is already in the list without running the looper.
        idle.sendMessageToClient("early", true);
        assertEquals(List.of("failed 3"), events.list);
    }

    @Test
    public void getExtraWhileNotConnectedAnswersOnlyCode2() {
        VeMessageChannelClient idle = new VeMessageChannelClient();
        idle.init(app, "uid2", "key", events);
        idle.requestGeneralData("get_extra", events);
        Events.idle(0);
        // The code 2 reply comes ahead of the handshake events, because the connection only
        // completes when the looper runs.
        assertEquals(List.of("data 2 no connections !", "state 1", "init"), events.list);
    }

    @Test
    public void clientMessagesArriveAndType0IsAcked() {
        service.sendClientMessage("one", true);
        service.sendClientMessage("two", false);
        Events.idle(0);
        assertEquals(List.of("received one", "received two"), events.list);
        // Only the message sent with true expects an acknowledgement, so two messages yield a
        // single ack at the service.
        assertEquals(1, service.acked().size());
    }

    @Test
    public void getExtraAnswersWithTheServiceExtra() {
        client.requestGeneralData("get_extra", events);
        client.requestGeneralData("", events);
        Events.idle(0);
        // The empty command is answered with code 1 ahead of get_extra, which was requested first.
        // get_extra's answer is the service's extra string.
        assertEquals(List.of("data 1 Bad cmd !", "data 0 {\"extra\":\"x\"}"), events.list);
    }
}
