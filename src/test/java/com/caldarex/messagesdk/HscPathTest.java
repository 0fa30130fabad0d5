/*
 * Drives MessageSdkHelper through its message channel path, which the byte_cloud_env system
 * property selects. A registered MessageChannelServiceStandIn supplies init JSON whose "extra"
 * value becomes the init message. Init must report "ok4", a client message must arrive with mid
 * "000", and sends and payment URLs must reach the service. disconnect must then end the
 * running-on-cloud state.
 */
package com.caldarex.messagesdk;

import static com.caldarex.messagesdk.TestEnv.await;
import static org.junit.Assert.*;

import android.app.Activity;
import com.caldarex.messagesdk.entity.MessageInfo;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import standin.msgchannel.MessageChannelServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class HscPathTest {
    @Test
    public void messageChannelBackendGivesExtraThenExchanges() throws Exception {
        // Setting this property before init is what sends the SDK down this path instead of the
        // others.
        ShadowSystemProperties.override("persist.sys.byte_cloud_env", "true");
        MessageChannelServiceStandIn service =
                MessageChannelServiceStandIn.register(RuntimeEnvironment.getApplication(), "{\"extra\":\"hsc-init\"}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestEnv.Results results = new TestEnv.Results();
        List<MessageInfo> got = new CopyOnWriteArrayList<>();
        MessageSdkHelper.init(activity, got::add, results);
        await(() -> !results.isEmpty());
        assertEquals(List.of("ok4"), results);
        assertEquals("hsc-init", MessageSdkHelper.getInitMessage());
        assertTrue(MessageSdkHelper.isRunningOnCloud());

        service.sendClientMessage("from client", true);
        await(() -> got.size() == 1);
        assertEquals("000", got.get(0).getMid());
        assertEquals("from client", got.get(0).getPayload());

        MessageSdkHelper.sendMessage("up");
        assertTrue(MessageSdkHelper.paymentInterception("https://pay.example/o5", true));
        // Only the two sends arrive; unlike the bound-service path, nothing is sent on connect.
        await(() -> service.received().size() == 2);
        assertEquals("up", service.received().get(0));
        assertTrue(service.received().get(1).contains("\"type\":\"payUrl\""));
        MessageSdkHelper.disconnect();
        assertFalse(MessageSdkHelper.isRunningOnCloud());
    }
}
