/*
 * Pins down rules of the channel layer. These are: which broadcasts each connection state accepts,
 * and the resend of commands queued before the link, capped at 200. Also covered are
 * MessagePacket's JSON round trip, the handling of malformed JSON, and the return codes of
 * AidlDataHandler.sendMessageTo. Several tests drive MessageChannelDelegate or AidlDataHandler
 * directly to reach behaviour below VeMessageChannelClient.
 */
package com.caldarex.msgchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.caldarex.msgchannel.api.Constant.Role;
import com.caldarex.msgchannel.api.VeCmd;
import com.caldarex.msgchannel.api.VeMessage;
import com.caldarex.msgchannel.api.VeMessageChannelClient;
import com.caldarex.msgchannel.channel.AidlDataHandler;
import com.caldarex.msgchannel.channel.MessageChannelDelegate;
import com.caldarex.msgchannel.channel.MessagePacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.msgchannel.MessageChannelServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ChannelRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Events events = new Events();
    private final VeMessageChannelClient client = new VeMessageChannelClient();

    @Test
    public void eachStateTakesOnlyItsOwnTransitions() {
        MessageChannelServiceStandIn service = MessageChannelServiceStandIn.register(app, "{}");
        client.init(app, "uid", "key", events);
        Events.idle(0);
        // An init broadcast while already in state 1 adds no event.
        service.broadcastInit();
        service.setAnswering(false);
        // With answers off, 8000 ms of looper time is enough for the heartbeat to time out, giving
        // state 2.
        Events.idle(8000);
        // In state 2 the init broadcast is ignored, while release still moves to state 3.
        service.broadcastInit();
        service.broadcastReleaseChannel();
        Events.idle(0);
        // A second release in state 3 is ignored. Even with answers back, 2000 ms bring no
        // reconnect; only the later init broadcast returns to state 1 and init.
        service.broadcastReleaseChannel();
        service.setAnswering(true);
        Events.idle(2000);
        service.broadcastInit();
        Events.idle(0);
        assertEquals(List.of("state 1", "init", "state 2", "state 3", "state 1", "init"), events.list);
    }

    @Test
    public void commandsBeforeTheLinkAreResentOnceConnectedAtMost200() {
        // The extra is plain "x" rather than JSON, and get_extra answers it verbatim, so each
        // answer reads "data 0 x".
        MessageChannelServiceStandIn.register(app, "x");
        MessageChannelDelegate delegate = new MessageChannelDelegate(app, "uid", "key");
        delegate.setGeneralDataHandler(events);
        delegate.connect();
        // 201 commands are queued while the bind is still pending. After idling exactly 200
        // answers arrive, so the queue keeps at most 200.
        for (int i = 0; i < 201; i++) {
            delegate.sendCommandToSystem(new VeCmd("get_extra"));
        }
        Events.idle(0);
        assertEquals(200, events.list.stream().filter("data 0 x"::equals).count());
    }

    @Test
    public void packetsRoundTripThroughJson() {
        MessagePacket<VeMessage> packet = new MessagePacket<>(MessagePacket.TYPE_MSG);
        VeMessage message = new VeMessage();
        message.text = "hi";
        packet.setMessage(message);
        packet.setUserId("u");
        packet.setAckId("a");
        packet.setDest_user_id("d");
        packet.setVersion("20220813");
        // Comparing toString output checks every printed field of packet and message at once after
        // toJson and fromJson.
        MessagePacket<VeMessage> back = MessagePacket.fromJson(packet.toJson(), VeMessage.class);
        assertEquals(packet.toString(), back.toString());

        VeCmd cmd = new VeCmd("get_extra");
        cmd.text = "t";
        // The same packet now carries a VeCmd, so fromJson must be given VeCmd.class to rebuild
        // the cmd field.
        packet.setMessage(cmd);
        assertEquals(cmd.toString(), MessagePacket.fromJson(packet.toJson(), VeCmd.class).getMessage().toString());
    }

    @Test
    public void malformedJsonIsReportedOrLeftEmpty() {
        // VeMessage.fromJson does not throw on bad input. The result still gets a mid but keeps
        // text null.
        VeMessage broken = VeMessage.fromJson("{oops");
        assertNotNull(broken.mid);
        assertNull(broken.text);
        // Missing fields decode to empty strings and 0, not null.
        VeCmd empty = VeCmd.fromJson("{}");
        assertEquals(List.of("", "", "", 0L), List.of(empty.mid, empty.text, empty.cmd, empty.timeMillis));
        // Unlike the message classes, MessagePacket.fromJson throws IllegalArgumentException on
        // malformed input.
        assertThrows(IllegalArgumentException.class, () -> MessagePacket.fromJson("{oops", VeMessage.class));

        MessageChannelDelegate delegate = new MessageChannelDelegate(app, "uid", "key");
        delegate.setMessageHandler(events);
        // On the delegate, unparsable input is reported to the message handler as failure 7
        // instead of escaping as an exception.
        delegate.onMessage("{oops");
        assertEquals(List.of("failed 7"), events.list);
    }

    @Test
    public void sendMessageToReturnsItsCodes() {
        AidlDataHandler handler = new AidlDataHandler(null);
        List<Integer> failures = new ArrayList<>();
        // With neither a listener nor a sender set, the call returns -1 and reports nothing.
        assertEquals(-1, handler.sendMessageTo(Role.GAME, Role.CLIENT, "m"));
        handler.setOnDataHandleListener(new AidlDataHandler.OnDataHandleListener() {
            @Override public void onMessage(String from, String to, String message) { }
            @Override public void onStreamAdd(String streamId) { }
            @Override public void onFailed(int code, String msg) { failures.add(code); }
        });
        // With a listener but no sender, it returns -3 and reports failure 3.
        assertEquals(-3, handler.sendMessageTo(Role.GAME, Role.CLIENT, "m"));
        List<String> sent = new ArrayList<>();
        handler.setMessageSender(new IMsgChannelInterface.Stub() {
            @Override
            public void onMemoryFileInputStream(String id, int capacity, ParcelFileDescriptor fd, IStreamLockInterface lock) { }

            @Override
            public void onMessage(String from, String to, String message) throws RemoteException {
                // Every message is recorded before "fail" throws, so sent shows exactly which
                // calls reached the sender.
                if (sent.add(message) && message.equals("fail")) {
                    throw new RemoteException("dead");
                }
            }
        });
        // GAME to GAME gives -3 even with a sender, and that "m" never reaches it. The "m" in sent
        // comes from the GAME to SYSTEM call.
        assertEquals(-3, handler.sendMessageTo(Role.GAME, Role.GAME, "m"));
        assertEquals(0, handler.sendMessageTo(Role.GAME, Role.SYSTEM, "m"));
        // A RemoteException maps to -2. failures holds 3 three times, so failure code 3 is
        // reported for both -3 cases and for the exception.
        assertEquals(-2, handler.sendMessageTo(Role.GAME, Role.CLIENT, "fail"));
        assertEquals(List.of("m", "fail"), sent);
        assertEquals(List.of(3, 3, 3), failures);
    }
}
