/*
 * Drives MessageChannelDelegate's data streams directly against MessageChannelServiceStandIn. A
 * stream created locally carries bytes to the service. A stream opened by the service delivers its
 * bytes and its close to a subscribed listener. Setup connects the delegate and idles once, so the
 * link is up before any stream call.
 */
package com.caldarex.msgchannel;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.caldarex.msgchannel.channel.MessageChannelDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.msgchannel.MessageChannelServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class DataStreamTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MessageChannelDelegate delegate = new MessageChannelDelegate(app, "uid", "key");
    private MessageChannelServiceStandIn service;

    @Before
    public void connect() {
        service = MessageChannelServiceStandIn.register(app, "{}");
        delegate.setMessageHandler(new Events());
        delegate.connect();
        Events.idle(0);
    }

    @Test
    public void aLocalStreamReachesTheRemoteSide() throws Exception {
        String id = delegate.createDataStream(8);
        assertEquals(0, delegate.sendStreamData(id, "hello".getBytes(), 0, 5));
        // With capacity 8, offset 2 and length 5 take "world" out of "--world--".
        assertEquals(0, delegate.sendStreamData(id, "--world--".getBytes(), 2, 5));
        // A 9-byte write into the 8-byte stream returns -2, and an unknown id returns -1; neither
        // adds data.
        assertEquals(-2, delegate.sendStreamData(id, new byte[9], 0, 9));
        assertEquals(-1, delegate.sendStreamData("unknown", new byte[1], 0, 1));
        delegate.releaseDataStream(id);
        // The service holds both accepted writes in order once the stream is released.
        assertEquals("helloworld", new String(service.streamed(id)));
    }

    @Test
    public void aRemoteStreamIsReadOnceSubscribed() throws Exception {
        String id = service.openStream(8);
        assertEquals(0, service.writeStream(id, "ping".getBytes()));
        Events stream = new Events();
        // "ping", written before subscribing, is still expected ahead of "pong".
        delegate.subscribeStream(id, stream);
        assertEquals(0, service.writeStream(id, "pong".getBytes()));
        service.closeStream(id);
        // The loop only sleeps and never idles the looper, so stream delivery is expected on
        // another thread, within 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (stream.list.size() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(List.of("stream ping", "stream pong", "closed"), stream.list);
    }
}
