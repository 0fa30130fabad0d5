/*
 * Checks that getDefaultInstance, after FwManager.init, always returns the same AppSettings and
 * that server host types are kept per host.
 */
package com.brivivia.sdk.common.utils;

import static org.junit.Assert.*;

import com.brivivia.framework.FwManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    @Test
    public void defaultInstanceStoresThroughFwManagerContext() {
        // Initialisation must come before getDefaultInstance, which uses the FwManager context.
        FwManager.init(RuntimeEnvironment.getApplication());
        AppSettings s = AppSettings.getDefaultInstance();
        s.setServerHostType("api.host", 2);
        assertSame(s, AppSettings.getDefaultInstance());
        assertEquals(2, s.getServerHostType("api.host"));
        // A host that was never set reads as -1.
        assertEquals(-1, s.getServerHostType("other.host"));
    }
}
