/*
 * Instance-based settings cached as one object per application context. Most methods are get/put
 * pairs over a single key with a fixed default. Several methods do more: setHideAppIcon switches
 * launcher aliases through PackageManager, and needsUpgrade compares stored and installed version
 * codes. The gallery checks query PackageManager, and showCallNotification posts a notification.
 * Writes use apply(), so they return before the data reaches disk.
 */
package com.welvelix.privatespace;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.welvelix.privatespace.util.ForgotPasscodeHelper;
import com.welvelix.privatespacefree.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings, kept in the preferences file that AppPrefs also uses. Values that the code
 * reads and writes under several names (recovery e-mail, recovery code, mail-sent flag, hide icon,
 * APN) each live under one key.
 */
public class AppSettings {

    /**
     * One choice of launcher name: a label resolved from resources and the activity-alias class
     * name it maps to.
     */
    public static class AppNameEntry {
        public final String label;
        public final String componentName;
        /**
         * Private with a getter, unlike the other two fields; filled only from ALIAS_PRO_ONLY.
         */
        private final boolean proOnly;

        AppNameEntry(String label, String componentName, boolean proOnly) {
            this.label = label;
            this.componentName = componentName;
            this.proOnly = proOnly;
        }

        public boolean isProOnly() {
            return proOnly;
        }
    }

    /**
     * Names a target package and the resource ids used to present it; every field is fixed at
     * construction.
     */
    public static class PromotionProduct {
        public final String packageName;
        public final int iconResId;
        public final int screenshotResId;
        public final int content1ResId;
        public final int content2ResId;
        public final int featureDescriptionResId;

        PromotionProduct(String packageName, int iconResId, int screenshotResId, int content1ResId,
                         int content2ResId, int featureDescriptionResId) {
            this.packageName = packageName;
            this.iconResId = iconResId;
            this.screenshotResId = screenshotResId;
            this.content1ResId = content1ResId;
            this.content2ResId = content2ResId;
            this.featureDescriptionResId = featureDescriptionResId;
        }
    }

    /**
     * setBindType stores the constant's name().
     */
    public enum BindType {
        GALLERY_VAULT
    }

    /**
     * Three descriptors built once when the class loads and shared by all callers.
     */
    public static final PromotionProduct DEFAULT_PROMOTION = new PromotionProduct(
            "com.welvelix.galleryvault", R.drawable.gallery_vault_icon, R.drawable.gallery_vault_icon,
            R.string.promotion_gallery_vault_content1, R.string.promotion_gallery_vault_content2,
            R.string.promotion_gallery_vault_feature);
    public static final PromotionProduct ALTERNATE_PROMOTION = new PromotionProduct(
            "com.welvelix.message", R.drawable.msg_icon, R.drawable.msg_icon,
            R.string.promotion_message_content1, R.string.promotion_message_content2,
            R.string.promotion_message_feature);
    public static final PromotionProduct CONDITIONAL_PROMOTION = new PromotionProduct(
            "com.welvelix.privatespace", R.drawable.icon, R.drawable.icon,
            R.string.promotion_pro_content1, R.string.promotion_pro_content2,
            R.string.promotion_pro_feature);

    /** Launcher activity-aliases of LockingActivity declared in the manifest; the first is the default. */
    private static final String[] ALIASES = {
            "com.welvelix.privatespace.LauncherAlias1", "com.welvelix.privatespace.LauncherAlias2",
            "com.welvelix.privatespace.LauncherAlias3", "com.welvelix.privatespace.LauncherAlias4",
            "com.welvelix.privatespace.LauncherAlias5"};
    /**
     * Parallel to ALIASES: index i of ALIASES, ALIAS_LABELS and ALIAS_PRO_ONLY describes one
     * entry, so all three must keep the same length and order.
     */
    private static final int[] ALIAS_LABELS = {R.string.app_name, R.string.app_name_alias_calculator,
            R.string.app_name_alias_notes, R.string.app_name_alias_weather, R.string.app_name_alias_clock};
    /**
     * With these values only the fourth and fifth aliases, index 3 and 4, are pro-only.
     */
    private static final boolean[] ALIAS_PRO_ONLY = {false, false, false, true, true};

    private static final String GALLERY_VAULT = "com.welvelix.galleryvault";

    /**
     * Each key backs several alias methods; for example, getAuthEmail, getSafeMail and getEmailTo
     * all read KEY_AUTH_EMAIL.
     */
    private static final String KEY_AUTH_EMAIL = "auth_email";
    private static final String KEY_AUTH_CODE = "auth_code";
    private static final String KEY_AUTH_MAIL_SENT = "auth_mail_sent";
    private static final String KEY_HIDE_APP_ICON = "hide_app_icon";

    /**
     * Rebuilt whenever a call brings a different application context.
     */
    private static AppSettings instance;

    private final Context context;
    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        // Only the application context is kept, so the cached object does not hold an activity.
        this.context = context.getApplicationContext();
        this.prefs = AppPrefs.prefs(this.context);
    }

    public static synchronized AppSettings getInstance(Context context) {
        // Compares by identity with the caller's application context; within one process that is
        // the same object, so the instance is built once.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    /**
     * Builds a new list on each call with labels from the given context, without using the
     * singleton.
     */
    public static List<AppNameEntry> getAppNameEntries(Context context) {
        List<AppNameEntry> entries = new ArrayList<AppNameEntry>();
        for (int i = 0; i < ALIASES.length; i++) {
            entries.add(new AppNameEntry(context.getString(ALIAS_LABELS[i]), ALIASES[i], ALIAS_PRO_ONLY[i]));
        }
        return entries;
    }

    private boolean get(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    private void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private String getString(String key) {
        // null when missing, unlike AppPrefs.getNewVersionName, which returns an empty string.
        return prefs.getString(key, null);
    }

    private void putString(String key, String value) {
        // A null value removes the key in SharedPreferences, so the matching getter returns null
        // again.
        prefs.edit().putString(key, value).apply();
    }

    /** Writes the pending values to disk; true on success. */
    public boolean commit() {
        return prefs.edit().commit();
    }

    public boolean save() {
        return commit();
    }

    // Recovery e-mail, code and mail-sent flag

    public String getAuthEmail() {
        return getString(KEY_AUTH_EMAIL);
    }

    public void setAuthEmail(String email) {
        putString(KEY_AUTH_EMAIL, email);
    }

    public String getSafeMail() {
        return getAuthEmail();
    }

    public void setSafeMail(String email) {
        setAuthEmail(email);
    }

    public String getEmailTo() {
        return getAuthEmail();
    }

    public String getEmailSubject() {
        // A constant from ForgotPasscodeHelper, not a stored value.
        return ForgotPasscodeHelper.MAIL_SUBJECT;
    }

    public String getAuthCode() {
        return getString(KEY_AUTH_CODE);
    }

    public void setAuthCode(String code) {
        putString(KEY_AUTH_CODE, code);
    }

    public void setVerificationCode(String code) {
        // Writes the same key as setAuthCode.
        setAuthCode(code);
    }

    public void setAuthMailSent(boolean sent) {
        put(KEY_AUTH_MAIL_SENT, sent);
    }

    public void setSafeMailSent(boolean sent) {
        setAuthMailSent(sent);
    }

    public boolean isAuthMailSent() {
        // false until setAuthMailSent(true), setSafeMailSent(true) or markAuthMailSent runs.
        return get(KEY_AUTH_MAIL_SENT, false);
    }

    public void markAuthMailSent() {
        setAuthMailSent(true);
    }

    /** The recovery mail waits while there is no address or code to send. */
    public boolean isAuthMailPending() {
        // True when either value is null or empty; for example, an address with no code yet still
        // counts as pending.
        return TextUtils.isEmpty(getAuthEmail()) || TextUtils.isEmpty(getAuthCode());
    }

    // PIN and first run

    public boolean isPasswordSet() {
        // Set means AppPrefs holds a non-empty hash, as stored by savePasswordHash.
        return !TextUtils.isEmpty(AppPrefs.getPasswordHash(context));
    }

    public boolean canHideApp() {
        // Same condition as isPasswordSet.
        return isPasswordSet();
    }

    public void setPasswordRetrieve(boolean value) {
        put("password_retrieve", value);
    }

    /** false marks the first-run wizard finished, and records when. */
    public void setShowNavigation(Context context, boolean show) {
        put(AppPrefs.KEY_SHOW_NAVIGATION, show);
        if (!show) {
            // The time is written only when the flag is cleared; setting it back to true keeps the
            // old finish time.
            AppPrefs.setNavFinishTime(context, System.currentTimeMillis());
        }
    }

    public boolean isGuideNeeded() {
        // Reads the same key as AppPrefs.isInitialized, with the opposite meaning.
        return get(AppPrefs.KEY_SHOW_NAVIGATION, true);
    }

    public boolean isInitialized() {
        return AppPrefs.isInitialized(context);
    }

    public boolean isFirstRun() {
        // A separate key from show_navigation, so isFirstRun and isGuideNeeded can differ.
        return get("first_run", true);
    }

    public void setFirstRun(Context context, boolean firstRun) {
        put("first_run", firstRun);
    }

    public boolean isFirstUnlock() {
        // Default true until setFirstUnlock(false) is stored.
        return get("first_unlock", true);
    }

    public void setFirstUnlock(boolean firstUnlock) {
        put("first_unlock", firstUnlock);
    }

    private int getInstalledVersionCode() {
        try {
            // versionCode is the int that needsUpgrade and saveState compare and store.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 when the package cannot be found; needsUpgrade then never sees an installed
            // version above the saved one.
            return 0;
        }
    }

    /** True when the version that last ran is older than the installed one. */
    public boolean needsUpgrade() {
        int saved = AppPrefs.getSavedVersionCode(context);
        // A saved 0 means nothing was stored yet, so it is not an upgrade. For example, saved 12
        // and installed 14 gives true; saved 14 and installed 14 gives false.
        return saved != 0 && saved < getInstalledVersionCode();
    }

    public void saveState() {
        // Stamps the running version, so needsUpgrade stays false until a newer build is
        // installed.
        AppPrefs.setSavedVersionCode(context, getInstalledVersionCode());
    }

    public boolean isAnalyticsEnabled() {
        // Default true.
        return get("analytics_enabled", true);
    }

    public boolean shouldReportAnalytics() {
        // Inverted flag: true until markAnalyticsReported has stored true.
        return !get("analytics_reported", false);
    }

    public void markAnalyticsReported() {
        put("analytics_reported", true);
    }

    // Launcher name and hidden icon

    public String getAppNameComponent() {
        // Defaults to the first alias, the default launcher entry.
        return prefs.getString("app_name_component", ALIASES[0]);
    }

    public void setAppNameComponent(String componentName) {
        putString("app_name_component", componentName);
    }

    public String getAppName() {
        String component = getAppNameComponent();
        for (int i = 0; i < ALIASES.length; i++) {
            if (ALIASES[i].equals(component)) {
                return context.getString(ALIAS_LABELS[i]);
            }
        }
        // A stored name that matches no alias falls back to the first label, as when nothing is
        // stored.
        return context.getString(ALIAS_LABELS[0]);
    }

    public String getLauncherName() {
        return getAppName();
    }

    public boolean isHideAppIcon() {
        return get(KEY_HIDE_APP_ICON, false);
    }

    public boolean isAppIconHidden() {
        return isHideAppIcon();
    }

    public boolean isHideIconEnabled() {
        return isHideAppIcon();
    }

    /** Hiding disables every launcher alias; showing enables only the chosen one. */
    public void setHideAppIcon(boolean hide) {
        // The flag is stored before any component changes, so it is saved even if a later
        // setComponentEnabledSetting call throws.
        put(KEY_HIDE_APP_ICON, hide);
        PackageManager pm = context.getPackageManager();
        // When hiding, null matches no alias, so all five are disabled. When showing with the
        // third alias chosen, only that one is enabled and the other four are disabled.
        String shown = hide ? null : getAppNameComponent();
        for (String alias : ALIASES) {
            // DONT_KILL_APP keeps this process running while the components change state.
            pm.setComponentEnabledSetting(new ComponentName(context, alias),
                    alias.equals(shown) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    public void setHideAppEnabled(boolean hide) {
        setHideAppIcon(hide);
    }

    public boolean isHideAppIntroDone() {
        return get("hide_app_intro_done", false);
    }

    public void setHideAppIntroDone(boolean done) {
        put("hide_app_intro_done", done);
    }

    public boolean isTryingHideApp() {
        return get("trying_hide_app", false);
    }

    public void setTryingHideApp(boolean trying) {
        put("trying_hide_app", trying);
    }

    public boolean isShakeCloseEnabled() {
        return get("shake_close", false);
    }

    public void setShakeClose(boolean enabled) {
        put("shake_close", enabled);
    }

    // Rating and promotions

    public boolean isRated() {
        return get("rated", false);
    }

    public void setRatedFlag(boolean rated) {
        put("rated", rated);
    }

    public boolean shouldShowRate() {
        // For example, a launch count of 4 gives false and 5 gives true.
        return AppPrefs.getLaunchCount(context) >= 5;
    }

    public boolean shouldCheckPromo() {
        // A lower threshold than shouldShowRate: promotions from 3 launches, the rating prompt
        // from 5.
        return AppPrefs.getLaunchCount(context) >= 3;
    }

    /** Counts the clicks on a promotion of the given category and target. */
    public void recordPopupClick(String category, String target) {
        // One counter per category and target pair; for example, category a and target b count
        // under promotion_click_a_b, going 0 to 1 on the first call.
        String key = "promotion_click_" + category + "_" + target;
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }

    public void addPromotionRecord(String category, String target) {
        // Adds to the same counter as recordPopupClick.
        recordPopupClick(category, target);
    }

    public boolean isGalleryVaultInstalled() {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which
            // becomes false.
            context.getPackageManager().getPackageInfo(GALLERY_VAULT, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private boolean galleryVaultHandles(String action) {
        // Asks for activities that take this action with an image MIME type; setPackage limits the
        // match to the GALLERY_VAULT package.
        Intent intent = new Intent(action).setPackage(GALLERY_VAULT).setType("image/*");
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public boolean isGalleryVaultPrivateShareSupported() {
        // Checks the package's own action, where isGalleryVaultShareSupported checks the platform
        // ACTION_SEND_MULTIPLE.
        return galleryVaultHandles("com.welvelix.galleryvault.action.SEND_MULTIPLE");
    }

    public boolean isGalleryVaultShareSupported() {
        return galleryVaultHandles(Intent.ACTION_SEND_MULTIPLE);
    }

    public void setBindType(String key, BindType type) {
        // Stores the enum's name under whatever key the caller gives.
        putString(key, type.name());
    }

    // Default SMS app and other message apps

    public void setPrivateMessageEnabled(boolean enabled) {
        put("private_message_enabled", enabled);
    }

    public boolean wasDefaultSmsSet() {
        // Reads the key setPrivateMessageEnabled writes.
        return get("private_message_enabled", false);
    }

    public void markMyMessageTipDismissed() {
        put("mymessage_tip_dismissed", true);
    }

    public boolean isDefaultSmsAppRecorded() {
        return get("default_sms_app_recorded", false);
    }

    public void setDefaultSmsAppRecorded(boolean recorded) {
        put("default_sms_app_recorded", recorded);
    }

    public boolean isOtherMsgAppFlag() {
        return get("other_msg_app_flag", false);
    }

    public void setOtherMsgAppFlag(boolean flag) {
        put("other_msg_app_flag", flag);
    }

    public void clearOtherMsgFlag() {
        // Stores false under the same key as setOtherMsgAppFlag.
        setOtherMsgAppFlag(false);
    }

    public boolean isOtherMsgNotifyEnabled() {
        return get("other_msg_notify", true);
    }

    public void setOtherMsgNotify(boolean notify) {
        put("other_msg_notify", notify);
    }

    public boolean canShowOtherMsgDialog() {
        // True only when the flag is false and notification is on; any other pair gives false.
        return !isOtherMsgAppFlag() && isOtherMsgNotifyEnabled();
    }

    // SMS and MMS

    public boolean isDummyAlertEnabled() {
        return get("dummy_alert", false);
    }

    public void setDummyAlertEnabled(boolean enabled) {
        put("dummy_alert", enabled);
    }

    /** A new-message alert names the contact unless the dummy alert is on. */
    public boolean isAlertEnabled() {
        // The inverse of isDummyAlertEnabled, so both read one key.
        return !isDummyAlertEnabled();
    }

    public boolean isInsertDummySms() {
        return get("insert_dummy_sms", false);
    }

    public void setInsertDummySms(boolean insert) {
        put("insert_dummy_sms", insert);
    }

    public boolean isSmsDeliveredReport() {
        return get("sms_delivered_report", false);
    }

    public void setSmsDeliveredReport(boolean report) {
        put("sms_delivered_report", report);
    }

    public boolean isSendCallbackEnabled() {
        // Same key as isSmsDeliveredReport.
        return isSmsDeliveredReport();
    }

    public boolean isMonitorOptionEnabled() {
        // Default true, unlike most flags here.
        return get("sms_monitor_option", true);
    }

    public void setSmsOption(boolean enabled) {
        put("sms_monitor_option", enabled);
    }

    public boolean isSmsHookHandled() {
        return get("sms_hook_handled", false);
    }

    public void setSmsHookHandled(boolean handled) {
        put("sms_hook_handled", handled);
    }

    public boolean isHookFailureDetected() {
        return get("hook_failure_detected", false);
    }

    public void setHookFailureDetected(boolean detected) {
        put("hook_failure_detected", detected);
    }

    public long getLastInboxMonitorTimestamp() {
        return prefs.getLong("last_inbox_monitor_timestamp", 0);
    }

    public void setLastInboxMonitorTimestamp(long timestamp) {
        prefs.edit().putLong("last_inbox_monitor_timestamp", timestamp).apply();
    }

    public int getPendingCheckCount() {
        return prefs.getInt("pending_check_count", 0);
    }

    public boolean isHideMmsEnabled() {
        return get("hide_mms", false);
    }

    public void setHideMms(boolean hide) {
        put("hide_mms", hide);
    }

    public boolean isMmsEnabled() {
        return get("mms_enabled", false);
    }

    public void setMmsEnabled(boolean enabled) {
        put("mms_enabled", enabled);
    }

    /** Before Android 5.0 the app itself must know the MMS APN; later the system sends MMS. */
    public boolean isApnRequired() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    public boolean isMmsApnAvailable() {
        // The opposite of isApnRequired: true from API 21 on.
        return !isApnRequired();
    }

    public boolean isMmsApnSet() {
        // Same key as AppPrefs.isMmsApnValid.
        return get(AppPrefs.KEY_MMS_APN_SET, false);
    }

    public void setMmsApnSet(boolean set) {
        put(AppPrefs.KEY_MMS_APN_SET, set);
    }

    public boolean isMmsApnConfigured() {
        return isMmsApnSet();
    }

    public void setApnConfigured(boolean set) {
        setMmsApnSet(set);
    }

    /** Called with false once the APN tip was shown: the tip is not needed again. */
    public void setShowMmsApnTip(boolean keepShowing) {
        put("mms_apn_tip", keepShowing);
    }

    public boolean isMmsApnNeeded() {
        // Needed only below API 21 and while the tip flag is still true; from API 21 on it is
        // always false.
        return isApnRequired() && get("mms_apn_tip", true);
    }

    public boolean isMmsApnDone() {
        return !isMmsApnNeeded();
    }

    public String getMmsc() {
        // null when none is stored.
        return getString("mmsc");
    }

    public void setMmsc(String mmsc) {
        putString("mmsc", mmsc);
    }

    public String getMmsProxy() {
        return getString("mms_proxy");
    }

    public void setMmsProxy(String proxy) {
        putString("mms_proxy", proxy);
    }

    public int getMmsProxyPort() {
        // 0 when no port is stored.
        return prefs.getInt("mms_proxy_port", 0);
    }

    public void setMmsProxyPort(int port) {
        prefs.edit().putInt("mms_proxy_port", port).apply();
    }

    // Alerts

    public String getAlertAudioUri() {
        return getString("alert_audio_uri");
    }

    public void setAlertAudioUri(String uri) {
        putString("alert_audio_uri", uri);
    }

    public boolean isAlertAudioMuted() {
        return get("alert_audio_muted", false);
    }

    public void setAlertAudioMuted(boolean muted) {
        put("alert_audio_muted", muted);
    }

    public boolean isVibrationAlertEnabled() {
        return get("vibration_alert", false);
    }

    public void setVibrationAlertEnabled(boolean enabled) {
        put("vibration_alert", enabled);
    }

    public int getNotificationIconType() {
        // 0 when unset.
        return prefs.getInt("notification_icon_type", 0);
    }

    public void setNotificationIconType(int type) {
        prefs.edit().putInt("notification_icon_type", type).apply();
    }

    // Calls

    public boolean isDummyCallEnabled() {
        return get("dummy_call", false);
    }

    public void setDummyCall(boolean enabled) {
        put("dummy_call", enabled);
    }

    public boolean isCallLogMonitorEnabled() {
        return get("call_log_monitor", false);
    }

    public void setCallLogMonitor(boolean enabled) {
        put("call_log_monitor", enabled);
    }

    /** Clears the calls of private contacts from the phone's call log, after the user confirmed. */
    public void clearCallLog() {
        // A new CallLogHelper is made on each call, with the application context.
        new com.welvelix.privatespace.calllog.CallLogHelper(context).clearPrivateCalls();
    }

    /** Posts the notification of a call from a private contact; it opens the lock screen. */
    public void showCallNotification(Context context, String name) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Channels exist only from API 26; older versions use the builder without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every call; creating a channel that already exists leaves settings the user
            // changed as they are.
            nm.createNotificationChannel(new NotificationChannel("calls",
                    context.getString(R.string.tab_name_calllog), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, "calls");
        } else {
            builder = new Notification.Builder(context);
        }
        // NEW_TASK lets the activity start from a context that is not an activity.
        Intent intent = new Intent(context, LockingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Auto-cancel removes the notification on tap; the same request code and intent make later
        // calls reuse one PendingIntent.
        builder.setSmallIcon(R.drawable.icon).setContentTitle(name)
                .setContentText(context.getString(R.string.notification_call_from, name))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        // The fixed id 2 makes each new call notification replace the previous one instead of
        // stacking.
        nm.notify(2, builder.build());
    }
}
