/*
 * One listener implementing every channel callback interface the tests use. Each callback appends
 * a short line, such as "state 1" or "sent 0 " plus a mid, so a test can assert the exact order of
 * events across message, data and stream callbacks. connect registers the service and runs init to
 * the connected state. idle advances Robolectric's main-looper clock.
 */
package com.caldarex.msgchannel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caldarex.msgchannel.api.IGeneralDataHandler;
import com.caldarex.msgchannel.api.IMessageHandler;
import com.caldarex.msgchannel.api.IRemoteStreamChannelListener;
import com.caldarex.msgchannel.api.VeMessage;
import com.caldarex.msgchannel.api.VeMessageChannelClient;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

import standin.msgchannel.MessageChannelServiceStandIn;

/** Records every callback of the channel as one line. */
public class Events implements IMessageHandler, IGeneralDataHandler, IRemoteStreamChannelListener {
    /**
     * Copy-on-write so the test thread can read while another thread appends, as stream callbacks
     * do in DataStreamTest.
     */
    public final List<String> list = new CopyOnWriteArrayList<>();

    /** Registers the service stand-in and brings the client to CONNECTED, with these events cleared. */
    public MessageChannelServiceStandIn connect(VeMessageChannelClient client, String extra) {
        MessageChannelServiceStandIn service = MessageChannelServiceStandIn.register(RuntimeEnvironment.getApplication(), extra);
        client.init(RuntimeEnvironment.getApplication(), "uid", "key", this);
        idle(0);
        list.clear();
        return service;
    }

    /**
     * idleFor advances the paused looper's clock by millis and runs every task due by then,
     * including delayed heartbeats and timeouts; 0 runs only what is already due.
     */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Override public void onInitSuccess() { list.add("init"); }
    @Override public void onFailed(int code, String msg) { list.add("failed " + code); }
    /**
     * Only the message text is kept; userId and mid are dropped.
     */
    @Override public void onReceivedMessage(String userId, VeMessage m) { list.add("received " + m.text); }
    @Override public void onSendResult(int result, String mid) { list.add("sent " + result + " " + mid); }
    @Override public void onConnectionStateChanged(int state) { list.add("state " + state); }
    @Override public void onGeneralDataBack(int code, String msg) { list.add("data " + code + " " + msg); }
    /**
     * Decodes the bytes with the platform default charset.
     */
    @Override public void onReceiveStream(String id, byte[] data) { list.add("stream " + new String(data)); }
    @Override public void onClosed() { list.add("closed"); }
}
