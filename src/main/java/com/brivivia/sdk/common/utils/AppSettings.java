/*
 * Stores SDK and app settings as typed key/value pairs through the getInt/putInt-style helpers
 * inherited from BasePreferenceHelper, in a store named "btgo_setting" reached through a lazily
 * created shared instance. Many keys append UserSession.getUserId(), so their values are kept per
 * user and follow whichever session is current at call time. The "no reminder" flags store a
 * seconds timestamp: either the start of the local day, or that start plus three days. Their
 * checks compare it with the current day start or the current time. App tips are kept as a JSON
 * string array and parsed with Gson.
 */
package com.brivivia.sdk.common.utils;

import android.content.Context;

import com.brivivia.framework.FwManager;
import com.brivivia.framework.base.BasePreferenceHelper;
import com.brivivia.sdk.common.user.UserSession;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

public class AppSettings extends BasePreferenceHelper {
    /**
     * Shared instance, created on the first getInstance call and reused afterwards; the
     * constructor is public, so other instances with other store names can still be built.
     */
    public static AppSettings instance = null;

    public AppSettings(Context context, String name) {
        super(context, name);
    }

    /**
     * Synchronized on the class so that two threads calling at once cannot both see null and
     * create two instances; after the first call the context argument is ignored.
     */
    public synchronized static AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context, "btgo_setting");
        }

        return instance;
    }

    public synchronized static AppSettings getDefaultInstance() {

        return getInstance(FwManager.getContext());
    }

    /*
     * 第一次加载SDK配置 1：第一次加载；0：不是第一次加载
     */
    public int getFirstLoadSdkConfig() {
        // Defaults to 1 when the key was never written, so a fresh install reads as a first load
        // until 0 is stored.
        return getInt("IS_FIRST_LOAD_SDK_CONFIG", 1);
    }

    public void setFirstLoadSdkConfig(int firstLoadSdkConfig) {
        putInt("IS_FIRST_LOAD_SDK_CONFIG", firstLoadSdkConfig);
    }

    /*
     * Start of the current local day, in seconds
     */
    public final long getTodayTimestamp() {
        // Seconds since the epoch in UTC; every reminder timestamp in this class uses this unit.
        long currentTimestamp = System.currentTimeMillis() / 1000;
        TimeZone zone = TimeZone.getDefault();
        int offset = zone.getRawOffset();
        // Adding the zone offset aligns the modulo with local midnight, e.g. UTC+8 (28800 s) at
        // now = 867600 (09:00 local): (28800+867600) % 86400 = 32400, result 835200, which is
        // 00:00 local; the raw offset ignores daylight saving.
        return currentTimestamp - ((offset / 1000) + currentTimestamp) % 86400;
    }

    public final long getThreeDayTimestamp() {
        // Counts three days from the start of today, not from the current moment.
        return getTodayTimestamp() + (86400 * 3);
    }

    /**
     * Returns true when nothing is stored or the stored day start is from an earlier day, and
     * false only when the value was written during the current local day.
     */
    public boolean isGameActivityNoticeOffToday() {
        long time = getLong(
                "GAME_ACTIVITY_NOTICE_NO_REMINDER_TODAY_" + UserSession.getUserId(), 0);
        if (time <= 0) {
            return true;
        } else {
            return time < getTodayTimestamp();
        }
    }

    /**
     * Writing 0 makes the check fall into its time <= 0 branch, which returns true.
     */
    public void setGameActivityNoticeOffToday(boolean isOffToday) {
        if (isOffToday) {
            putLong(
                    "GAME_ACTIVITY_NOTICE_NO_REMINDER_TODAY_" + UserSession.getUserId(),
                    getTodayTimestamp());
        } else {
            putLong(
                    "GAME_ACTIVITY_NOTICE_NO_REMINDER_TODAY_" + UserSession.getUserId(), 0);
        }
    }

    /**
     * The stored value is an end time, so this compares it with the current second rather than
     * with the day start.
     */
    public boolean isBuildConnectionVipReminderOff() {
        long time = getLong(
                "BUILD_CONNECTION_VIP_DIALOG_NO_REMINDER_" + UserSession.getUserId(), 0);
        if (time <= 0) {
            return true;
        } else {
            return time < (System.currentTimeMillis() / 1000);
        }
    }

    /**
     * Same day-based rule as the game activity check, under its own per-user key.
     */
    public boolean isBuildConnectionVipOffToday() {
        long time = getLong(
                "BUILD_CONNECTION_VIP_DIALOG_NO_REMINDER_TODAY_" + UserSession.getUserId(),
                0);
        if (time <= 0) {
            return true;
        } else {
            return time < getTodayTimestamp();
        }
    }

    /**
     * The mute ends three days after local midnight of the day it was set, so it lasts between two
     * and three days, e.g. set at 23:00 it expires 49 hours later.
     */
    public void setBuildConnectionVipReminder(boolean reminderOff) {
        if (reminderOff) {
            putLong(
                    "BUILD_CONNECTION_VIP_DIALOG_NO_REMINDER_"
                            + UserSession.getUserId(), getThreeDayTimestamp());
        } else {
            putLong(
                    "BUILD_CONNECTION_VIP_DIALOG_NO_REMINDER_"
                            + UserSession.getUserId(), 0);
        }
    }

    /**
     * Stores today's start, so the check above returns false for the rest of this local day only.
     */
    public void setBuildConnectionVipOffToday(boolean isOffToday) {
        if (isOffToday) {
            putLong(
                    "BUILD_CONNECTION_VIP_DIALOG_NO_REMINDER_TODAY_"
                            + UserSession.getUserId(), getTodayTimestamp());
        } else {
            putLong(
                    "BUILD_CONNECTION_VIP_DIALOG_NO_REMINDER_TODAY_"
                            + UserSession.getUserId(), 0);
        }
    }

    public void setQiyuAppKey(String appKey) {
        putString("QIYU_APP_KEY", appKey);
    }

    /*
     * SDK 调试信息 保存修改屏幕朝向
     */
    public int getSdkDebugScreenOrientation() {
        return getInt("SDK_DEBUG_SCREEN_ORIENTATION", 0);
    }

    public void setSdkDebugScreenOrientation(int screenOrientation) {
        putInt("SDK_DEBUG_SCREEN_ORIENTATION", screenOrientation);
    }

    public boolean hasSdkDebugScreenOrientation() {
        // The -100 sentinel tells an unset key apart from a stored 0, which the getter also
        // returns by default.
        return getInt("SDK_DEBUG_SCREEN_ORIENTATION", -100) != -100;
    }

    public long getUpdateDownloadRequestId() {
        return getLong("UPDATE_DOWNLOAD_MANAGER_REQUEST_ID", 0);
    }

    public void setUpdateDownloadRequestId(long requestid) {
        putLong("UPDATE_DOWNLOAD_MANAGER_REQUEST_ID", requestid);
    }

    public String getLastUserDataFilePath() {
        return getString("LAST_USER_DATA_FILE_PATH", "");
    }

    public void setLastUserDataFilePath(String path) {
        putString("LAST_USER_DATA_FILE_PATH", path);

    }

    /**
     * The key joins the user id and the type, so each user keeps a separate version for each
     * red-dot type.
     */
    public String getSdkRedDotVersion(int type) {
        return getString(
                "SDK_RED_DOT_VERSION_" + UserSession.getUserId() + "_" + type, "");
    }

    /**
     * "error" acts as a sentinel for absence, so a stored version equal to "error" also reads as
     * absent.
     */
    public boolean hasSdkRedDotVersion(int type) {
        String version = getString(
                "SDK_RED_DOT_VERSION_" + UserSession.getUserId() + "_" + type, "error");
        return !"error".equals(version);
    }

    public void setSdkRedDotVersion(int type, String version) {
        putString("SDK_RED_DOT_VERSION_" + UserSession.getUserId() + "_" + type, version);
    }

    public int getSdkRedDotMsg() {
        return getInt("SDK_RED_DOT_MSG_" + UserSession.getUserId(), 0);
    }

    public void setSdkRedDotMsg(int count) {
        putInt("SDK_RED_DOT_MSG_" + UserSession.getUserId(), count);
    }

    /**
     * Returns 0 when this user and type have no stored time.
     */
    public long getSdkRedDotLastTime(int type) {
        return getLong(
                "SDK_RED_DOT_LAST_TIME_" + UserSession.getUserId() + "_" + type,
                0);
    }

    public void setSdkRedDotLastTime(int type, long time) {
        putLong("SDK_RED_DOT_LAST_TIME_" + UserSession.getUserId() + "_" + type,
                time);
    }

    public boolean hasLaunchedApp() {
        return getBoolean("HAS_LAUNCHERED_BTGO_APP", false);
    }

    public void setHasLaunchedApp(boolean hasLaunchedApp) {
        putBoolean("HAS_LAUNCHERED_BTGO_APP", hasLaunchedApp);
    }

    public void setSdkGameHdRedDotLastTime(long lastTime) {
        // Unlike the other per-user keys, the user id follows the prefix with no separator; getter
        // and setter build the same key.
        putLong("SDK_GAME_HD_RED_DOT_LAST_TIME" + UserSession.getUserId(),
                lastTime);
    }

    public long getSdkGameHdRedDotLastTime() {
        return getLong("SDK_GAME_HD_RED_DOT_LAST_TIME" + UserSession.getUserId(),
                0);
    }
    /**
     * Returns null when the JSON is missing, unparsable or not a string array, so callers must
     * check for null.
     */
    public List<String> getAppTipsList() {
        try {
            // The anonymous TypeToken subclass keeps the ArrayList<String> generic type for Gson
            // at runtime.
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();
            Gson gson = new Gson();
            String json = getString("APP_TIPS_LIST_JSON", "");
            // Gson returns null for the empty default string, so an unset key also yields null.
            return gson.fromJson(json, listType);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns 0 when no install date has been written.
     */
    public long getFirstInstallDate() {
        return getLong("FIRST_INSTALL_DATE", 0);
    }

    public int getPayTypeWhenClickPayNow() {
        return getInt("PAY_TYPE_WHEN_CLICK_PAY_NOW", 0);
    }

    public void setPayTypeWhenClickPayNow(int payType) {
        putInt("PAY_TYPE_WHEN_CLICK_PAY_NOW", payType);
    }

    public boolean isPhoneRegOpen() {
        return getBoolean("SDK_IS_OPEN_PHONE_REG", false);
    }

    public void setSdkIsOpenPhoneReg(boolean isOpen) {
        putBoolean("SDK_IS_OPEN_PHONE_REG", isOpen);
    }

    public boolean hasShownVipServiceDialog() {
        return getBoolean("HAS_SHOW_VIP_SERVICE_DIALOG",
                false);
    }

    public void setShowVipServiceDialog(boolean hasShown) {
        putBoolean("HAS_SHOW_VIP_SERVICE_DIALOG", hasShown);
    }

    public long getSystemMsgLastTime() {
        return getLong("SYSTEM_MSG_LAST_TIME", 0);
    }

    public void setSystemMsgLastTime(long lastTime) {
        putLong("SYSTEM_MSG_LAST_TIME", lastTime);
    }

    public int getPrivacyVersionCode() {
        return getInt("PRIVACY_VERSION_CODE", 0);
    }

    public void setPrivacyVersionCode(int privacyVersionCode) {
        putInt("PRIVACY_VERSION_CODE", privacyVersionCode);
    }

    public String getTouTiaoOaid() {
        return getString("TOU_TIAO_OAID_CACHE", "");
    }

    public void setTouTiaoOaid(String oaid) {
        putString("TOU_TIAO_OAID_CACHE", oaid);
    }

    public boolean hasRequestedPermissionOnLaunch() {
        return getBoolean("HAS_REQUEST_PERMISSION_WHEN_LUANCH", false);
    }

    public void setRequestPermissionOnLaunch(boolean hasRequest) {
        putBoolean("HAS_REQUEST_PERMISSION_WHEN_LUANCH", hasRequest);
    }

    /**
     * Same three-day scheme as the VIP connection reminder, under its own per-user key.
     */
    public void setSuperCardReminder(boolean reminderOff) {
        if (reminderOff) {
            putLong(
                    "SUPER_CARD_NO_REMINDER_THREEDAY_" + UserSession.getUserId(),
                    getThreeDayTimestamp());
        } else {
            putLong(
                    "SUPER_CARD_NO_REMINDER_THREEDAY_" + UserSession.getUserId(), 0);
        }
    }

    /**
     * Returns true once the stored end time has passed or when none is stored.
     */
    public boolean isSuperCardReminderOff() {
        long time = getLong(
                "SUPER_CARD_NO_REMINDER_THREEDAY_" + UserSession.getUserId(), 0);
        if (time <= 0) {
            return true;
        } else {
            return time < (System.currentTimeMillis() / 1000);
        }
    }

    /**
     * Three-day mute for the box notice, stored per user like the super card reminder.
     */
    public void setBoxNoticeReminder(boolean reminderOff) {
        if (reminderOff) {
            putLong(
                    "BOX_NOTICE_NO_REMINDER_THREEDAY_" + UserSession.getUserId(),
                    getThreeDayTimestamp());
        } else {
            putLong(
                    "BOX_NOTICE_NO_REMINDER_THREEDAY_" + UserSession.getUserId(), 0);
        }
    }

    /**
     * Same end-time comparison as isSuperCardReminderOff.
     */
    public boolean isBoxNoticeReminderOff() {
        long time = getLong(
                "BOX_NOTICE_NO_REMINDER_THREEDAY_" + UserSession.getUserId(), 0);
        if (time <= 0) {
            return true;
        } else {
            return time < (System.currentTimeMillis() / 1000);
        }
    }

    public final boolean isAutoLogin() {

        return getBoolean("USER_IS_AUTO_LOGIN", false);
    }

    public final void setAutoLogin(boolean auto) {

        putBoolean("USER_IS_AUTO_LOGIN", auto);
    }

    public boolean isLogout() {

        return getBoolean("USER_IS_LOGOUT", false);
    }

    public void setLogout(boolean isLogout) {

        putBoolean("USER_IS_LOGOUT", isLogout);
    }

    public boolean hasReportedActivation() {
        return getBoolean("HAS_REPORT_STATIS_ACTIVATION", false);
    }

    public void setReportedActivation(boolean hasReported) {
        putBoolean("HAS_REPORT_STATIS_ACTIVATION",
                hasReported);
    }

    public void setShowDownloadAppTip(boolean show) {
        putBoolean("IS_SHOW_DOWNLOAD_APP_TIP", show);
    }

    public boolean hasConfirmedPrivacyPolicy() {
        return getBoolean("HAS_CONFIRM_PRIVACY_POLICY",
                false);
    }

    public void setHasConfirmedPrivacyPolicy(boolean hasConfirmed) {
        putBoolean("HAS_CONFIRM_PRIVACY_POLICY", hasConfirmed);
    }

    public void setAppPushMsgId(int id) {
        putInt("APP_PUSH_MSG_ID", id);
    }

    public int getAppPushMsgId() {
        // -1 means no push message id has been stored.
        return getInt("APP_PUSH_MSG_ID", -1);
    }

    public void setAppHasUsedAlipay(boolean has) {
        putBoolean("APP_HAS_USED_ALIPAY", has);
    }

    public void setPersonalMsgLastTime(long lastTime) {
        putLong("PERSONAL_MSG_LAST_TIME", lastTime);
    }

    public void setUpdatePushMsgId(int id) {
        putInt("UPDATE_PUSH_MSG_ID", id);
    }

    public int getUpdatePushMsgId() {
        // Same -1 default as the other push message ids.
        return getInt("UPDATE_PUSH_MSG_ID", -1);
    }

    public void setTextPushMsgId(int id) {
        putInt("TEXT_PUSH_MSG_ID", id);
    }

    public int getTextPushMsgId() {
        return getInt("TEXT_PUSH_MSG_ID", -1);
    }

    public void setRebateListLastPayTime(String lastPayTime) {
        putString("REBATE_LIST_LAST_PAY_TIME", lastPayTime);
    }

    public String getRebateListLastPayTime() {
        return getString("REBATE_LIST_LAST_PAY_TIME", "");
    }

    /**
     * 服务器类型缓存
     *
     * @param hostName
     * @param serverHostType
     */
    public void setServerHostType(String hostName, int serverHostType) {
        // The host name is appended directly to the prefix, giving one cached type per host.
        putInt("SERVER_HOST_TYPE" + hostName, serverHostType);
    }

    /**
     * 服务器类型
     *
     * @param hostName
     */
    public int getServerHostType(String hostName) {
        // -1 means no type is cached for this host.
        return getInt("SERVER_HOST_TYPE" + hostName, -1);
    }

    /**
     * 获取随机显示的App小贴士内容
     */
    public String getRandomAppTip() {
        try {
            // Reads through the default instance rather than this object, so it uses whichever
            // store getDefaultInstance returns.
            AppSettings appSettings = AppSettings.getDefaultInstance();
            List<String> list = appSettings.getAppTipsList();
            // Null covers every failure case of getAppTipsList, and both null and an empty list
            // give an empty string.
            if (list == null || list.size() == 0) {
                return "";
            }
            // nextInt(size) picks an index from 0 to size-1, e.g. 0, 1 or 2 for three tips.
            int index = new Random().nextInt(list.size());
            return list.get(index);
        } catch (Exception e) {
            // Any exception along the way also yields an empty string, so callers never receive
            // null.
            return "";
        }
    }

}
