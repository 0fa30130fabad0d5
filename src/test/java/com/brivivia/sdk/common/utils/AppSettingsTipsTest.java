/*
 * Checks how the tips list behaves: it is stored as JSON under APP_TIPS_LIST_JSON, getAppTipsList
 * parses it back, and getRandomAppTip picks one entry from it.
 */
package com.brivivia.sdk.common.utils;

import static org.junit.Assert.*;

import com.brivivia.framework.FwManager;
import com.google.gson.Gson;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTipsTest {
    @Test
    public void tipsListRoundTripsAndRandomTipPicksFromIt() {
        FwManager.init(RuntimeEnvironment.getApplication());
        AppSettings s = AppSettings.getDefaultInstance();
        // With no key stored, the list is null and the random tip is "".
        assertNull(s.getAppTipsList());
        assertEquals("", s.getRandomAppTip());
        // An empty array also gives "", so an empty list never causes an index error.
        s.putString("APP_TIPS_LIST_JSON", "[]");
        assertEquals("", s.getRandomAppTip());
        // Malformed JSON gives a null list, not an exception.
        s.putString("APP_TIPS_LIST_JSON", "{bad");
        assertNull(s.getAppTipsList());
        assertEquals("", s.getRandomAppTip());

        List<String> tips = Arrays.asList("tip a", "tip b", "tip c");
        s.putString("APP_TIPS_LIST_JSON", new Gson().toJson(tips));
        assertEquals(tips, s.getAppTipsList());
        // Twenty draws give a good chance of hitting more than one entry, and each one must come
        // from the stored list.
        for (int i = 0; i < 20; i++) {
            assertTrue(tips.contains(s.getRandomAppTip()));
        }
    }
}
