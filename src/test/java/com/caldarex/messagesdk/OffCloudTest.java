/*
 * Checks the off-cloud case. The primary lookup is made to fail, so a bid comes only from
 * defaultBidUrl. That URL with the wrong package name gives "err", and with the right one it gives
 * "ok1". With no system-info file the SDK is not on cloud: no init message, no sending, no payment
 * interception, and no registration.
 */
package com.caldarex.messagesdk;

import static com.caldarex.messagesdk.TestEnv.await;
import static org.junit.Assert.*;

import android.app.Activity;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.messagesdk.MessageServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class OffCloudTest {
    @Test
    public void defaultBidUrlThenDirectOffCloud() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MessageServerStandIn server = MessageServerStandIn.start(activity.getPackageName(), "bid8", "c8");
        // The "/down" prefix makes the primary lookup fail, so the fallback URL is used.
        setStatic("apiBaseUrl", server.baseUrl() + "/down");
        setStatic("defaultBidUrl", server.baseUrl() + "/sdk/android/index?pkg_name=unknown");
        TestEnv.Results results = new TestEnv.Results();
        // fail in the listener makes any delivered message fail the test.
        MessageSdkHelper.init(activity, m -> fail(), results);
        await(() -> !results.isEmpty());
        assertEquals(List.of("err"), results);
        // The same results list is passed again, so the second outcome is appended after "err".
        setStatic("defaultBidUrl", server.baseUrl() + "/sdk/android/index?pkg_name=" + activity.getPackageName());
        MessageSdkHelper.init(activity, m -> fail(), results);
        await(() -> results.size() == 2);
        assertEquals(List.of("err", "ok1"), results);
        assertEquals("", MessageSdkHelper.getInitMessage());
        assertFalse(MessageSdkHelper.isRunningOnCloud());
        assertNull(MessageSdkHelper.messageSDK.sendMessage("x", null));
        assertFalse(MessageSdkHelper.paymentInterception("https://pay.example/o4", true));
        // The "ok1" result came without any registration on the server.
        assertTrue(server.registers().isEmpty());
    }

    /**
     * Sets a private static String field of MessageSdkHelper by reflection.
     */
    private static void setStatic(String name, String value) throws Exception {
        Field f = MessageSdkHelper.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
