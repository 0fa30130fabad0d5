/*
 * Helpers for the messagesdk tests, shared through static calls. Results turns init callbacks into
 * strings that can be compared in one assertion. cloudFiles writes name/content pairs as text
 * files into an hmcp-apkinfos folder on external storage, after marking that storage mounted.
 * await repeatedly runs the paused Robolectric main looper until a condition holds, and fails
 * after ten seconds.
 */
package com.caldarex.messagesdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowEnvironment;

/** The cloud phone's files and a wait that runs the main looper. */
final class TestEnv {
    /** Records init's outcome: "ok" plus the backend, or "err". */
    static final class Results extends CopyOnWriteArrayList<String> implements CallbackListener {
        /**
         * Each outcome gets a prefix, so onSuccess("2") is stored as "ok2". The list is
         * copy-on-write, so the test thread can read it while callbacks append.
         */
        public void onSuccess(String m) { add("ok" + m); }
        public void onError(String m) { add("err" + m); }
    }

    static void cloudFiles(String... nameAndText) throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "hmcp-apkinfos");
        dir.mkdirs();
        // Arguments alternate file name and file text. An odd count therefore ends in an
        // index-out-of-bounds error on the last name.
        for (int i = 0; i < nameAndText.length; i += 2) {
            try (FileWriter w = new FileWriter(new File(dir, nameAndText[i]))) {
                w.write(nameAndText[i + 1]);
            }
        }
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Each round first idles the main looper so that posted callbacks run, then checks the
        // condition. It fails once 10000 ms have passed, and sleeps 10 ms between rounds so
        // background threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
