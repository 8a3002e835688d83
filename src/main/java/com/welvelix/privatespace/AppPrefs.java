/*
 * Static getters and setters over one private SharedPreferences file, each tied to a string key.
 * prefs() opens the file through the application context, so every caller shares one instance,
 * whichever context it passes. Most writes use apply(), which updates memory at once and writes to
 * disk in the background. Only savePasswordHash uses commit() and reports success. Missing values
 * fall back to fixed defaults: 0 for numbers and a per-key default for booleans.
 */
package com.welvelix.privatespace;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Static access to the stored app state. AppSettings keeps its values in the same preferences
 * file, so a value that both name (first-run completion, the APN flag) is one key.
 */
public class AppPrefs {
    /**
     * AppSettings opens the same file through prefs(); changing this name would strand every value
     * stored so far.
     */
    public static final String PREFS_NAME = "privatespace";

    /**
     * Package-private so AppSettings uses the same key; its default of true means the wizard has
     * not finished.
     */
    static final String KEY_SHOW_NAVIGATION = "show_navigation";
    /**
     * AppSettings reads and writes this flag too, so isMmsApnValid and AppSettings.isMmsApnSet
     * always agree.
     */
    static final String KEY_MMS_APN_SET = "mms_apn_set";
    /**
     * Written only through savePasswordHash; null until a PIN is chosen.
     */
    static final String KEY_PASSWORD_HASH = "password_hash";

    /**
     * The only mode, and the fallback name getMode parses when nothing is stored.
     */
    public enum Mode {
        STANDARD
    }

    public static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        // apply() makes the value visible to the next read in this process even before the disk
        // write ends.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    private static int getInt(Context context, String key) {
        // 0 is the default for every int key, so a stored 0 and a missing key read the same.
        return prefs(context).getInt(key, 0);
    }

    private static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    private static long getLong(Context context, String key) {
        // As with ints, 0 stands for missing; getInstallTime depends on this.
        return prefs(context).getLong(key, 0);
    }

    private static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    // PIN and lockout

    public static String getPasswordHash(Context context) {
        return prefs(context).getString(KEY_PASSWORD_HASH, null);
    }

    /** Stores the hash of the PIN chosen; true when it is written. */
    public static boolean savePasswordHash(Context context, String hash) {
        // A null hash returns false without touching storage; commit() blocks until written and
        // returns whether it worked.
        return hash != null && prefs(context).edit().putString(KEY_PASSWORD_HASH, hash).commit();
    }

    public static long getLockoutEndTime(Context context) {
        // 0 when never set, which lies before any current time.
        return getLong(context, "lockout_end_time");
    }

    public static void setLockoutEndTime(Context context, long time) {
        putLong(context, "lockout_end_time", time);
    }

    // First run, launches and versions

    public static boolean isInitialized(Context context) {
        // The flag starts true and is cleared by AppSettings.setShowNavigation(false), so this is
        // true only after that call.
        return !getBoolean(context, KEY_SHOW_NAVIGATION, true);
    }

    public static long getNavFinishTime(Context context) {
        return getLong(context, "nav_finish_time");
    }

    public static long getInteropFinishTime(Context context) {
        // Reads the same stored time as getNavFinishTime; no separate key exists.
        return getNavFinishTime(context);
    }

    static void setNavFinishTime(Context context, long time) {
        // Package-private; AppSettings.setShowNavigation writes it when the wizard finishes.
        putLong(context, "nav_finish_time", time);
    }

    public static void setSafeMailSentTime(Context context, long time) {
        putLong(context, "safe_mail_sent_time", time);
    }

    /** The launch counter: PrivateSpaceActivity adds one on each fresh start. */
    public static int getLaunchCount(Context context) {
        // Starts at 0; AppSettings compares it with 3 for promotions and 5 for the rating prompt.
        return getInt(context, "launch_count");
    }

    public static void setLaunchCount(Context context, int count) {
        putInt(context, "launch_count", count);
    }

    /** The version code of the install that last ran, written by AppSettings.saveState. */
    public static int getSavedVersionCode(Context context) {
        // 0 on a fresh install, which AppSettings.needsUpgrade treats as no upgrade.
        return getInt(context, "saved_version_code");
    }

    static void setSavedVersionCode(Context context, int versionCode) {
        putInt(context, "saved_version_code", versionCode);
    }

    public static long getInstallTime(Context context) {
        long time = getLong(context, "install_time");
        // The first read stamps the current time, so the value stays fixed from then on. Because 0
        // means missing, storing 0 makes the next read stamp a new time.
        if (time == 0) {
            time = System.currentTimeMillis();
            setInstallTime(context, time);
        }
        return time;
    }

    public static void setInstallTime(Context context, long time) {
        putLong(context, "install_time", time);
    }

    public static Mode getMode(Context context) {
        // valueOf throws IllegalArgumentException when the stored text matches no constant.
        return Mode.valueOf(prefs(context).getString("mode", Mode.STANDARD.name()));
    }

    public static boolean isLegacy(Context context) {
        return getBoolean(context, "legacy", false);
    }

    public static void setLegacyFlag(Context context, boolean legacy) {
        putBoolean(context, "legacy", legacy);
    }

    public static int getTabIndex(Context context) {
        // Defaults to 0, the first tab.
        return getInt(context, "tab_index");
    }

    public static void saveTab(Context context, int index) {
        putInt(context, "tab_index", index);
    }

    public static String getUserId(Context context) {
        String id = prefs(context).getString("user_id", null);
        // Created lazily: the first call stores a random UUID, and later calls read back the same
        // string.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs(context).edit().putString("user_id", id).apply();
        }
        return id;
    }

    // New-version check

    public static long getLastCheckTime(Context context) {
        // 0 until a check time is stored.
        return getLong(context, "last_check_time");
    }

    public static void setLastCheckTime(Context context, long time) {
        putLong(context, "last_check_time", time);
    }

    public static long getNewVersionCode(Context context) {
        return getLong(context, "new_version_code");
    }

    public static String getNewVersionName(Context context) {
        // Returns an empty string, not null, when no name is stored.
        return prefs(context).getString("new_version_name", "");
    }

    public static void setNewVersion(Context context, long versionCode, String versionName) {
        // One editor writes both values, so a reader sees the code and name of the same update
        // together.
        prefs(context).edit().putLong("new_version_code", versionCode)
                .putString("new_version_name", versionName).apply();
    }

    public static long getLastNewVersionNotified(Context context) {
        return getLong(context, "last_new_version_notified");
    }

    public static void setLastNewVersionNotified(Context context, long versionCode) {
        putLong(context, "last_new_version_notified", versionCode);
    }

    // Tips. Each setter stores "keep showing", so "never show again" calls it with false.

    public static boolean canShowMessageTip(Context context) {
        // Default true: the tip shows until a setter stores false.
        return getBoolean(context, "show_message_tip", true);
    }

    public static void setShowMessageTip(Context context, boolean keepShowing) {
        putBoolean(context, "show_message_tip", keepShowing);
    }

    public static boolean shouldCheckProApp(Context context) {
        // Default true, like every tip flag in this section.
        return getBoolean(context, "check_pro_app", true);
    }

    public static void setCheckProApp(Context context, boolean keepShowing) {
        putBoolean(context, "check_pro_app", keepShowing);
    }

    public static boolean shouldCheckFreeApp(Context context) {
        return getBoolean(context, "check_free_app", true);
    }

    public static void setCheckFreeApp(Context context, boolean keepShowing) {
        putBoolean(context, "check_free_app", keepShowing);
    }

    /** "Promotion N already offered" flags. */
    public static boolean isPromotion1Offered(Context context) {
        // Default false: each promotion counts as not offered until its setter stores true.
        return getBoolean(context, "promotion_1_offered", false);
    }

    public static void setPromotion1Offered(Context context, boolean offered) {
        putBoolean(context, "promotion_1_offered", offered);
    }

    public static boolean isPromotion2Offered(Context context) {
        return getBoolean(context, "promotion_2_offered", false);
    }

    public static void setPromotion2Offered(Context context, boolean offered) {
        putBoolean(context, "promotion_2_offered", offered);
    }

    public static boolean isPromotion3Offered(Context context) {
        return getBoolean(context, "promotion_3_offered", false);
    }

    public static void setPromotion3Offered(Context context, boolean offered) {
        putBoolean(context, "promotion_3_offered", offered);
    }

    public static void setCrossPromotionShown(Context context, boolean value) {
        putBoolean(context, "cross_promotion_shown", value);
    }

    public static void setCrossPromotionClicked(Context context, boolean value) {
        putBoolean(context, "cross_promotion_clicked", value);
    }

    public static void setCrossPromotionDismissed(Context context, boolean value) {
        putBoolean(context, "cross_promotion_dismissed", value);
    }

    // Debug and developer

    public static boolean isDebugLogEnabled(Context context) {
        // Off by default.
        return getBoolean(context, "debug_log", false);
    }

    public static boolean isDebugEnabled(Context context) {
        // Reads the same key as isDebugLogEnabled; no separate debug switch exists.
        return isDebugLogEnabled(context);
    }

    public static void setDebugLogEnabled(Context context, boolean enabled) {
        putBoolean(context, "debug_log", enabled);
    }

    public static boolean isTrackLogEnabled(Context context) {
        return getBoolean(context, "track_log", false);
    }

    public static boolean isLogCollectEnabled(Context context) {
        // Reads the same key as isTrackLogEnabled.
        return isTrackLogEnabled(context);
    }

    public static void setTrackLogEnabled(Context context, boolean enabled) {
        putBoolean(context, "track_log", enabled);
    }

    public static boolean isDeveloperDoorOpened(Context context) {
        // Closed by default.
        return getBoolean(context, "developer_door", false);
    }

    public static void setDeveloperDoorOpened(Context context, boolean opened) {
        putBoolean(context, "developer_door", opened);
    }

    // Messages, calls and alerts

    public static boolean isMmsApnValid(Context context) {
        // Default false until the APN flag is set, through AppSettings or otherwise.
        return getBoolean(context, KEY_MMS_APN_SET, false);
    }

    public static boolean isDeleteDummySms(Context context) {
        return getBoolean(context, "delete_dummy_sms", false);
    }

    public static void setDeleteDummySms(Context context, boolean delete) {
        putBoolean(context, "delete_dummy_sms", delete);
    }

    public static boolean isAlertFollowSystem(Context context) {
        // Default true: alerts follow the system setting until this is turned off.
        return getBoolean(context, "alert_follow_system", true);
    }

    public static void setAlertFollowSystem(Context context, boolean follow) {
        putBoolean(context, "alert_follow_system", follow);
    }

    public static int getGlobalCallBlock(Context context) {
        // 0 when no block type is stored.
        return getInt(context, "global_call_block");
    }

    public static void saveGlobalCallBlock(Context context, int type) {
        putInt(context, "global_call_block", type);
    }

    public static long getLastSendMonitorTimestamp(Context context) {
        // 0 when nothing was ever stored.
        return getLong(context, "last_send_monitor_timestamp");
    }

    public static void setLastSendMonitorTimestamp(Context context, long timestamp) {
        putLong(context, "last_send_monitor_timestamp", timestamp);
    }
}
