/*
 * Checks the AppSettings store: values persist per settings name, some keys are kept per user
 * through UserSession, and the "today" and three-day marks expire. It also checks that the
 * has-getters can tell a stored value from none. Each test gets a fresh instance named "rules" on
 * the Robolectric application, and a second instance with the same name reads the same values.
 */
package com.brivivia.sdk.common.utils;

import static org.junit.Assert.*;

import com.brivivia.sdk.common.user.UserSession;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsRulesTest {
    private AppSettings s;

    /**
     * Opening the same name twice gives two instances over one store, which is what the
     * persistence test relies on.
     */
    private AppSettings open(String name) {
        return new AppSettings(RuntimeEnvironment.getApplication(), name);
    }

    @Before
    public void setUp() {
        // Reset first, so per-user keys written under "a" or "b" in another test do not leak in.
        UserSession.setUserId("");
        s = open("rules");
    }

    @Test
    public void valuesPersistAcrossInstancesOfTheSameName() {
        // 0 is set on purpose, since the default read from an unused name is 1.
        s.setFirstLoadSdkConfig(0);
        s.setUpdateDownloadRequestId(42L);
        s.setLastUserDataFilePath("/data/u");
        s.setHasLaunchedApp(true);
        AppSettings again = open("rules");
        assertEquals(0, again.getFirstLoadSdkConfig());
        assertEquals(42L, again.getUpdateDownloadRequestId());
        assertEquals("/data/u", again.getLastUserDataFilePath());
        assertTrue(again.hasLaunchedApp());
        AppSettings other = open("other");
        assertEquals(1, other.getFirstLoadSdkConfig());
        assertFalse(other.hasLaunchedApp());
    }

    @Test
    public void userKeysAreKeptPerUser() {
        UserSession.setUserId("a");
        s.setSdkRedDotMsg(3);
        s.setSdkRedDotLastTime(1, 5L);
        s.setSdkGameHdRedDotLastTime(7L);
        // Switching the user hides "a"'s values and reads 0 defaults; switching back shows them
        // again, so the user id is part of the key.
        UserSession.setUserId("b");
        assertEquals(0, s.getSdkRedDotMsg());
        assertEquals(0L, s.getSdkRedDotLastTime(1));
        assertEquals(0L, s.getSdkGameHdRedDotLastTime());
        UserSession.setUserId("a");
        assertEquals(3, s.getSdkRedDotMsg());
        assertEquals(5L, s.getSdkRedDotLastTime(1));
        assertEquals(7L, s.getSdkGameHdRedDotLastTime());
    }

    @Test
    public void todayMarkCountsOnlyOnTheDayItWasSet() {
        // The default zone is JVM-wide, so it is restored in finally, or later tests would run in
        // the last zone tried.
        TimeZone saved = TimeZone.getDefault();
        try {
            for (String zone : new String[] {"GMT+08:00", "GMT-05:00"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(zone));
                ZoneId id = ZoneId.of(zone);
                // getTodayTimestamp is the local midnight of the default zone, in epoch seconds.
                // For GMT+08:00 that is 16:00 UTC on the previous day.
                assertEquals(LocalDate.now(id).atStartOfDay(id).toEpochSecond(),
                        s.getTodayTimestamp());
            }
        } finally {
            TimeZone.setDefault(saved);
        }
        // The getter returns true when no mark for today is stored and false right after the mark
        // is set.
        assertTrue(s.isBuildConnectionVipOffToday());
        s.setBuildConnectionVipOffToday(true);
        s.setGameActivityNoticeOffToday(true);
        assertFalse(s.isBuildConnectionVipOffToday());
        assertFalse(s.isGameActivityNoticeOffToday());
        // Writing yesterday's midnight (today minus 86400 s) makes the mark stale, which
        // setGameActivityNoticeOffToday(false) also does, so both getters return true again.
        s.putLong("BUILD_CONNECTION_VIP_DIALOG_NO_REMINDER_TODAY_", s.getTodayTimestamp() - 86400);
        s.setGameActivityNoticeOffToday(false);
        assertTrue(s.isBuildConnectionVipOffToday());
        assertTrue(s.isGameActivityNoticeOffToday());
    }

    @Test
    public void threeDayMarkHoldsUntilItPasses() {
        s.setBuildConnectionVipReminder(true);
        s.setSuperCardReminder(true);
        s.setBoxNoticeReminder(true);
        // After a set(true), the matching ...ReminderOff getter returns false while the stored
        // mark lies ahead.
        assertFalse(s.isBuildConnectionVipReminderOff());
        assertFalse(s.isSuperCardReminderOff());
        assertFalse(s.isBoxNoticeReminderOff());
        // A mark one second in the past, in epoch seconds, counts as expired, the same as clearing
        // it with set(false).
        s.putLong("SUPER_CARD_NO_REMINDER_THREEDAY_", System.currentTimeMillis() / 1000 - 1);
        s.setBoxNoticeReminder(false);
        assertTrue(s.isSuperCardReminderOff());
        assertTrue(s.isBoxNoticeReminderOff());
    }

    @Test
    public void hasGettersTellAStoredValueFromNone() {
        assertFalse(s.hasSdkDebugScreenOrientation());
        // 0 and "" count as stored values; the index-keyed has-getter is per index, so index 2
        // stays unset.
        s.setSdkDebugScreenOrientation(0);
        assertTrue(s.hasSdkDebugScreenOrientation());
        assertFalse(s.hasSdkRedDotVersion(1));
        s.setSdkRedDotVersion(1, "");
        assertTrue(s.hasSdkRedDotVersion(1));
        assertFalse(s.hasSdkRedDotVersion(2));
    }
}
