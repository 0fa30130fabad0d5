/*
 * Drives MessageSdkHelper through its bound-service path. The marker file
 * /system/etc/business-conf.xml is created, and binding the "baidu.cloud.gaming" intent is routed
 * to a CloudGamingStandIn that holds an init message. Init must report "ok3" and expose the init
 * message. After that, messages the service pushes arrive with mid "000", and sendMessage and
 * paymentInterception go out over the same binding. Every file or directory the test created is
 * deleted in finally.
 */
package com.caldarex.messagesdk;

import static com.caldarex.messagesdk.TestEnv.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import com.caldarex.messagesdk.entity.MessageInfo;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.messagesdk.CloudGamingStandIn;

@RunWith(RobolectricTestRunner.class)
public class BdcPathTest {
    @Test
    public void bdcServiceGivesInitMessageThenData() throws Exception {
        // Walks up from the marker to its first existing ancestor. push puts the topmost missing
        // directory at the head and the marker file at the tail.
        Deque<File> made = new ArrayDeque<>();
        for (File f = new File("/system/etc/business-conf.xml"); f != null && !f.exists(); f = f.getParentFile()) {
            made.push(f);
        }
        try {
            for (File f : made) {
                // Iteration runs head to tail, so parents are made before children. Only the tail
                // is created as a file; the others are made as directories.
                assertTrue(f == made.peekLast() ? f.createNewFile() : f.mkdir());
            }
            CloudGamingStandIn gaming = new CloudGamingStandIn("{\"init\":1}");
            ComponentName name = new ComponentName("com.baidu.cloud.service", "com.baidu.cloud.service.CloudGaming");
            // The intent is matched on action, package and component, so the SDK's bind must build
            // that exact intent to reach the service.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("baidu.cloud.gaming").setPackage(name.getPackageName()).setComponent(name), name, gaming);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            TestEnv.Results results = new TestEnv.Results();
            List<MessageInfo> got = new CopyOnWriteArrayList<>();
            MessageSdkHelper.init(activity, got::add, results);
            await(() -> !results.isEmpty());
            assertEquals(List.of("ok3"), results);
            assertEquals("{\"init\":1}", MessageSdkHelper.getInitMessage());
            assertTrue(MessageSdkHelper.isRunningOnCloud());

            gaming.push("news");
            await(() -> got.size() == 1);
            assertEquals("000", got.get(0).getMid());
            assertEquals("news", got.get(0).getPayload());

            MessageSdkHelper.sendMessage("up");
            assertTrue(MessageSdkHelper.paymentInterception("https://pay.example/o2", true));
            // The first thing sent is "listening.", which the SDK sends on connecting, so the two
            // sends here come second and third.
            assertEquals(3, gaming.received().size());
            assertEquals("listening.", gaming.received().get(0));
            assertEquals("up", gaming.received().get(1));
            assertTrue(gaming.received().get(2).contains("\"type\":\"payUrl\""));
        } finally {
            // pollLast removes from the tail, so the file goes first and then each directory up
            // the tree, since a directory that is not empty cannot be deleted.
            while (!made.isEmpty()) {
                made.pollLast().delete();
            }
        }
    }
}
