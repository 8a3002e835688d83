/*
 * Robolectric tests that start PrivateSpaceActivity under different stored settings, installed
 * packages, default SMS package and server answers, then check which startup dialogs, tab badges
 * and stored flags result. Each test first prepares state through AppPrefs, AppSettings, the
 * shadow package manager or the TestHost server and mail hosts. It then calls start(), which also
 * drains the main looper. Shown dialogs are found by title through dialog(), or through
 * awaitDialog() when background work posts them, and are answered with press(). The outcome is
 * read back from started intents and from the same preference stores, so the order of setup calls
 * before start() decides which prompt appears.
 */
package com.welvelix.privatespace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.provider.CallLog;
import android.provider.Telephony;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelix.privatespace.calllog.CallLogHelper;
import com.welvelix.privatespace.calllog.model.CallLogRecord;
import com.welvelix.privatespace.message.db.BaseMmsSmsProvider;
import com.welvelix.privatespace.receiver.AppEventReceiver;
import com.welvelix.privatespace.setting.ChangeAuthEmailActivity;
import com.welvelix.privatespace.setting.PasswordManager;
import com.welvelix.privatespacefree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

import jakarta.mail.internet.MimeMessage;

import java.util.HashSet;
import java.util.Set;

/** The main screen: its tabs and badges, the dialogs at start, and AppEventReceiver. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The Robolectric application, fetched again for every test; it supplies strings, the package
     * manager and the content resolver.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before each test and ahead of every activity start, so each start sees the host
        // that TestHost.install prepares.
        TestHost.install();
        app = RuntimeEnvironment.getApplication();
    }

    private static PrivateSpaceActivity start() {
        // setup() drives the activity through create, start and resume; idling afterwards runs the
        // work posted during those callbacks, so dialogs and badges posted there exist before the
        // caller checks them.
        PrivateSpaceActivity main = Robolectric.buildActivity(PrivateSpaceActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static View badge(PrivateSpaceActivity main, String tag) {
        // The badge is looked up inside the detached indicator view, not through the tab widget.
        return indicator(main, tag).findViewById(R.id.th_iv_tab_badge);
    }

    /** Robolectric's tab host records the tabs without adding their indicators to the widget. */
    private static View indicator(PrivateSpaceActivity main, String tag) {
        return shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getIndicatorAsView();
    }

    /** The shown dialog whose title is the given text, or null. */
    private static AlertDialog dialog(String title) {
        // getShownDialogs also keeps dialogs that were later dismissed, so isShowing filters them
        // out; the null check skips dialogs that have no title.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getTitle() != null
                    && title.equals(shadowOf((AlertDialog) d).getTitle().toString())) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /**
     * Resolves the resource to text first; titles that take format arguments must use the String
     * overload directly, as the what's-new title with "1.0" does.
     */
    private AlertDialog dialog(int titleRes) {
        return dialog(app.getString(titleRes));
    }

    private static void press(AlertDialog dialog, int which) {
        // Idling after the click lets the button handler's posted work run, such as dismissing,
        // showing the next dialog or starting an activity.
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs background tasks and the main looper until the dialog shows. */
    private AlertDialog awaitDialog(String title) throws InterruptedException {
        // Polls at most 150 times at 20 ms, about 3 s in all; it returns null if the dialog never
        // shows, which lets a test assert absence at the cost of the full wait.
        for (int i = 0; i < 150 && dialog(title) == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return dialog(title);
    }

    /**
     * Registers a minimal package with only its name and version code and no declared components;
     * the version code is what the startup checks read.
     */
    private void installPackage(String name, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** A later start, not the first: no first-run setup, no what's-new. */
    private void notFirstRun() {
        // Without this call a test runs as the first start, which runs setup and suppresses the
        // other startup prompts (see firstRunOnlySetsUpWithoutStartupPrompts).
        AppSettings.getInstance(app).setFirstRun(app, false);
    }

    /**
     * An unread incoming SMS (type 1, read 0) is stored before start, so the message tab's badge
     * is visible from the beginning. NATIVE graphics mode gives the icon bitmaps real pixels,
     * which the colour check samples at their centres.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tabsShowBadgesForNewMessagesAndMissedCalls() {
        ContentValues sms = new ContentValues();
        sms.put("address", "5550100");
        sms.put("body", "hello");
        sms.put("type", 1);
        sms.put("read", 0);
        sms.put("date", System.currentTimeMillis());
        app.getContentResolver().insert(BaseMmsSmsProvider.SMS_URI, sms);

        PrivateSpaceActivity main = start();
        String[] tags = {"MessageThread", "Contacts", "Calllog", "Setting", "More"};
        int[] names = {R.string.tab_name_message_thread, R.string.tab_name_contacts, R.string.tab_name_calllog,
                R.string.tab_name_setting, R.string.tab_name_more};
        Set<Integer> iconColours = new HashSet<>();
        for (int i = 0; i < tags.length; i++) {
            StateListDrawable icon = (StateListDrawable) ((ImageView) indicator(main, tags[i])
                    .findViewById(R.id.th_iv_tab_icon)).getDrawable();
            // State drawables 0 and 1 of each tab icon are sampled; with 5 tabs that gives 10
            // centre colours.
            for (int state = 0; state < 2; state++) {
                Bitmap b = ((BitmapDrawable) icon.getStateDrawable(state)).getBitmap();
                iconColours.add(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
            }
            assertEquals(app.getString(names[i]),
                    ((TextView) indicator(main, tags[i]).findViewById(R.id.th_tv_tab_title)).getText().toString());
            // Only index 0, the message tab, has a visible badge at first, because only the unread
            // SMS exists yet.
            assertEquals(tags[i], i == 0 ? View.VISIBLE : View.GONE, badge(main, tags[i]).getVisibility());
        }
        // each tab and each of its states has its own colour
        assertEquals(10, iconColours.size());

        // A new missed call plus the call-log-changed broadcast makes the running activity recount
        // and show the call log badge.
        CallLogRecord call = new CallLogRecord();
        call.number = "5550101";
        call.type = CallLog.Calls.MISSED_TYPE;
        call.date = System.currentTimeMillis();
        call.isNew = true;
        new CallLogHelper(app).addCall(call);
        app.sendBroadcast(new Intent(CallLogHelper.ACTION_CALL_LOG_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, badge(main, "Calllog").getVisibility());

        ContentValues read = new ContentValues();
        read.put("read", 1);
        // A null selection marks every stored SMS as read; the broadcast after it makes the
        // activity recount messages and hide that badge.
        app.getContentResolver().update(BaseMmsSmsProvider.SMS_URI, read, null, null);
        app.sendBroadcast(new Intent("welvelix.sms.receivestatus"));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, badge(main, "MessageThread").getVisibility());
        // A fresh start still shows the call badge, so the badge is rebuilt from the stored,
        // still-new missed call and not only from the broadcast.
        assertEquals(View.VISIBLE, badge(start(), "Calllog").getVisibility());
    }

    /**
     * Tearing down the controller stores the current tab index, and the next start restores it. A
     * saved index of 4, the More tab, reopens at index 1 instead.
     */
    @Test
    public void savedTabReopensExceptSettingAndMore() {
        ActivityController<PrivateSpaceActivity> controller =
                Robolectric.buildActivity(PrivateSpaceActivity.class).setup();
        controller.get().getTabHost().setCurrentTab(2);
        // The index is written on this teardown path; assertEquals right after checks the stored
        // value before any restart.
        controller.pause().stop().destroy();
        assertEquals(2, AppPrefs.getTabIndex(app));
        assertEquals(2, start().getTabHost().getCurrentTab());
        AppPrefs.saveTab(app, 4);
        assertEquals(1, start().getTabHost().getCurrentTab());
    }

    /**
     * First the messaging package is missing, so the not-installed prompt shows and is dismissed.
     * Version 5 is then installed, and a restart offers to make it the default SMS app; accepting
     * sends ACTION_CHANGE_DEFAULT for a result that names the package.
     */
    @Test
    public void myMessageMissingThenMadeDefaultSmsApp() {
        notFirstRun();
        PrivateSpaceActivity main = start();
        AlertDialog missing = dialog(R.string.dialog_title_mymessage_not_installed);
        assertNotNull(missing);
        press(missing, AlertDialog.BUTTON_NEGATIVE);
        main.finish();

        installPackage("com.welvelix.message", 5);
        // The system tells AppEventReceiver, which refreshes the cached MyMessage version.
        new AppEventReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:com.welvelix.message")));
        ActivityController<PrivateSpaceActivity> controller =
                Robolectric.buildActivity(PrivateSpaceActivity.class).setup();
        ShadowLooper.idleMainLooper();
        main = controller.get();
        AlertDialog setDefault = dialog(R.string.dialog_title_mymessage_set_default_sms);
        press(setDefault, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, request.intent.getAction());
        assertEquals("com.welvelix.message", request.intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

        // Simulates the user accepting: the default SMS package is switched before the result is
        // delivered, so the resume path that follows sees the new default.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.welvelix.message");
        controller.pause();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        // The extra pause and resume after the result runs the resume path again with the new
        // default in place, after which the enabled dialog and the stored flag are checked.
        controller.resume().pause().resume();
        ShadowLooper.idleMainLooper();
        assertNotNull(dialog(R.string.dialog_title_private_message_enabled));
        assertTrue(AppSettings.getInstance(app).wasDefaultSmsSet());
    }

    @Test
    public void defaultSmsTakenAwayTurnsPrivateMessagesOff() {
        notFirstRun();
        installPackage("com.welvelix.message", 5);
        AppSettings.getInstance(app).setPrivateMessageEnabled(true);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        PrivateSpaceActivity main = start();
        AlertDialog changed = dialog(R.string.dialog_title_mymessage_default_sms_changed);
        assertNotNull(changed);
        assertFalse(AppSettings.getInstance(app).wasDefaultSmsSet());
        press(changed, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT,
                shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    /**
     * Registers another app as a receiver of SMS_RECEIVED_ACTION; its label "Other SMS" is what
     * the tip dialog is expected to name.
     */
    private void otherSmsApp() {
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "com.example.sms";
        other.activityInfo.name = "com.example.sms.Receiver";
        other.activityInfo.applicationInfo = new ApplicationInfo();
        other.activityInfo.applicationInfo.packageName = "com.example.sms";
        other.nonLocalizedLabel = "Other SMS";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION), other);
    }

    /**
     * When the messaging package is installed and is the default, only the tip variant shows, not
     * the notice. Its negative button turns off canShowMessageTip.
     */
    @Test
    public void otherSmsAppTipWhenMyMessageIsReady() {
        notFirstRun();
        installPackage("com.welvelix.message", 5);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.welvelix.message");
        otherSmsApp();
        start();
        AlertDialog tip = dialog(R.string.dialog_other_msg_app_notify_tip_title);
        assertNotNull(tip);
        assertTrue(MoreTabTest.text(tip.getWindow().getDecorView()).contains("Other SMS"));
        assertNull(dialog(R.string.dialog_notify_other_msg_app_title));
        press(tip, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(AppPrefs.canShowMessageTip(app));
    }

    /**
     * Without the messaging package the notice variant shows instead, and its negative button
     * turns off isOtherMsgNotifyEnabled.
     */
    @Test
    public void otherSmsAppNoticeWhenMyMessageIsMissing() {
        notFirstRun();
        otherSmsApp();
        start();
        AlertDialog notice = dialog(R.string.dialog_notify_other_msg_app_title);
        assertNotNull(notice);
        press(notice, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(AppSettings.getInstance(app).isOtherMsgNotifyEnabled());
    }

    @Test
    public void whatsNewAfterUpgradeThenEmailSuggestion() throws Exception {
        notFirstRun();
        // An installed version code of 30 against a saved 20 marks this start as an upgrade, which
        // brings up the what's-new dialog.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 30;
        AppPrefs.setSavedVersionCode(app, 20);
        // With an auth email and a password hash stored, confirming what's-new leads to the
        // find-password suggestion; its positive button opens ChangeAuthEmailActivity, and the
        // saved version code becomes 30 so the upgrade is not shown again.
        AppSettings.getInstance(app).setAuthEmail("me@example.com");
        AppPrefs.savePasswordHash(app, PasswordManager.hashPassword("1234"));
        PrivateSpaceActivity main = start();
        AlertDialog whatsNew = dialog(app.getString(R.string.dialog_title_whats_new, "1.0"));
        assertNotNull(whatsNew);
        press(whatsNew, AlertDialog.BUTTON_POSITIVE);
        AlertDialog suggestion = dialog(R.string.dialog_set_find_pwd_back_title);
        press(suggestion, AlertDialog.BUTTON_POSITIVE);
        assertEquals(ChangeAuthEmailActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(30, AppPrefs.getSavedVersionCode(app));
    }

    @Test
    public void promotionThenRateDialogs() {
        notFirstRun();
        // At a launch count of 3, startup offers the first promotion. The positive button records
        // one click under "promotion_click_Popup_" plus the package and marks promotion 1 as
        // offered.
        AppPrefs.setLaunchCount(app, 3);
        start();
        AlertDialog promo = dialog(R.string.promotion_dialog_title);
        assertNotNull(promo);
        press(promo, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, AppPrefs.prefs(app).getInt("promotion_click_Popup_" + AppSettings.DEFAULT_PROMOTION.packageName, 0));
        assertTrue(AppPrefs.isPromotion1Offered(app));

        // With all three promotions marked offered and the launch count at 5, no promotion remains
        // and the rate dialog shows instead; rating opens the market page of this package and sets
        // the rated flag.
        AppPrefs.setPromotion2Offered(app, true);
        AppPrefs.setPromotion3Offered(app, true);
        AppPrefs.setLaunchCount(app, 5);
        PrivateSpaceActivity main = start();
        assertNull(dialog(R.string.promotion_dialog_title));
        AlertDialog rate = dialog(R.string.dialog_title_rate);
        press(rate, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(AppSettings.getInstance(app).isRated());
    }

    @Test
    public void proAppInstalledOffersItOnlyToTheFreeBuild() throws Exception {
        notFirstRun();
        // The pro package at version 40 is found by background work, hence awaitDialog. Ticking
        // never-show before confirming turns off shouldCheckProApp. The pro screen is started from
        // the application context, so it is read from shadowOf(app), and the main activity
        // finishes.
        installPackage("com.welvelix.privatespace", 40);
        PrivateSpaceActivity main = start();
        String title = app.getString(R.string.dialog_go_pro_version_tip_title);
        AlertDialog goPro = awaitDialog(title);
        assertNotNull(goPro);
        ((CheckBox) goPro.findViewById(R.id.cb_never_show)).setChecked(true);
        press(goPro, AlertDialog.BUTTON_POSITIVE);
        Intent pro = shadowOf(app).getNextStartedActivity();
        assertEquals("com.welvelix.privatespace.SubLockingActivity", pro.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(AppPrefs.shouldCheckProApp(app));

        // A licensed flag and a removed "check_pro_app" key re-enable the check. A licensed build
        // looks for the free package, which is this build's own package, so the uninstall-free
        // prompt shows and the go-pro prompt does not.
        AppPrefs.prefs(app).edit().putBoolean(LicenseChecker.KEY_LICENSED, true).commit();
        AppPrefs.prefs(app).edit().remove("check_pro_app").commit();
        start();
        // Licensed, the check looks for the free package instead, and this build is that package.
        assertNotNull(awaitDialog(app.getString(R.string.dialog_uninstall_free_version_tip_title)));
        assertNull(dialog(title));
    }

    @Test
    public void newVersionFromTheServerIsOfferedOnce() throws Exception {
        notFirstRun();
        // The server reports version code 100000 named "9.9". The check stores its time, and
        // dismissing the offer stores 100000 as the last code notified.
        TestHost.server().setVersion(100000, "9.9");
        PrivateSpaceActivity main = start();
        String title = app.getString(R.string.dialog_title_new_version_available, "9.9");
        AlertDialog update = awaitDialog(title);
        assertNotNull(update);
        assertTrue(AppPrefs.getLastCheckTime(app) > 0);
        press(update, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(100000L, AppPrefs.getLastNewVersionNotified(app));
        main.finish();

        // Clearing the check time forces a second check, and ShadowDialog.reset drops the earlier
        // dialog from the list. The check runs again (its time is set) but shows nothing, because
        // 100000 was already notified; awaitDialog waits its full time here.
        AppPrefs.setLastCheckTime(app, 0);
        ShadowDialog.reset();
        start();
        assertTrue(AppPrefs.getLastCheckTime(app) > 0);
        assertNull(awaitDialog(title));
    }

    /** Robolectric's manifest parser drops the filter's package data, so the receiver is called as the system would. */
    @Test
    public void appEventReceiverRecordsMyMessageVersion() {
        // After the add event the cached mode equals the installed version code, 12. After the
        // remove event it falls back to STATE_UNKNOWN.
        installPackage("com.welvelix.message", 12);
        new AppEventReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.welvelix.message")));
        assertEquals(12, PsApplication.getInstance().getMode());
        shadowOf(app.getPackageManager()).removePackage("com.welvelix.message");
        new AppEventReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.welvelix.message")));
        assertEquals(PsApplication.STATE_UNKNOWN, PsApplication.getInstance().getMode());
    }

    @Test
    public void firstRunOnlySetsUpWithoutStartupPrompts() {
        // As a first start, even a launch count of 10 brings no rate or promotion dialog. The
        // first-run flag is cleared, and the count goes from 10 to 11, so every start counts a
        // launch.
        AppPrefs.setLaunchCount(app, 10);
        start();
        assertFalse(AppSettings.getInstance(app).isFirstRun());
        assertNull(dialog(R.string.dialog_title_rate));
        assertNull(dialog(R.string.promotion_dialog_title));
        assertEquals(11, AppPrefs.getLaunchCount(app));
    }

    @Test
    public void promotionSkipsAProductAlreadyInstalled() {
        notFirstRun();
        AppPrefs.setLaunchCount(app, 3);
        // With the default promotion's package already installed, the alternate promotion is
        // shown. The dialog text then matches ALTERNATE_PROMOTION, and only promotion 2 is marked
        // offered.
        installPackage(AppSettings.DEFAULT_PROMOTION.packageName, 1);
        PrivateSpaceActivity main = start();
        AlertDialog promo = dialog(R.string.promotion_dialog_title);
        assertEquals(app.getString(AppSettings.ALTERNATE_PROMOTION.content1ResId),
                ((TextView) promo.findViewById(R.id.tv_content1)).getText().toString());
        assertTrue(AppPrefs.isPromotion2Offered(app));
        assertFalse(AppPrefs.isPromotion3Offered(app));
    }

    @Test
    public void rateNeverShowBoxMarksRated() {
        notFirstRun();
        AppPrefs.setPromotion1Offered(app, true);
        AppPrefs.setPromotion2Offered(app, true);
        AppPrefs.setPromotion3Offered(app, true);
        AppPrefs.setLaunchCount(app, 5);
        start();
        AlertDialog rate = dialog(R.string.dialog_title_rate);
        ((CheckBox) rate.findViewById(R.id.cb_never_show)).setChecked(true);
        assertEquals(app.getString(R.string.th_btn_never_show), rate.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        press(rate, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(AppSettings.getInstance(app).isRated());
    }

    @Test
    public void oldProAppWithoutLauncherOpensTheDialer() throws Exception {
        notFirstRun();
        // Pro version 30, unlike 40, makes the positive button open the dialer from the activity.
        // The activity finishes, and shouldCheckProApp stays true because never-show was not
        // ticked.
        installPackage("com.welvelix.privatespace", 30);
        PrivateSpaceActivity main = start();
        AlertDialog goPro = awaitDialog(app.getString(R.string.dialog_go_pro_version_tip_title));
        press(goPro, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(main.isFinishing());
        assertTrue(AppPrefs.shouldCheckProApp(app));
    }

    @Test
    public void recoveryCodeMailIsSentAtStartWhenNotYetSent() throws Exception {
        // An auth email and a code that have not yet been mailed make startup send the mail.
        // GreenMail is polled for up to 5000 ms for one message, which must go to that address
        // with the settings' subject, carry the code in its body, and set the sent flag.
        notFirstRun();
        AppSettings settings = AppSettings.getInstance(app);
        settings.setAuthEmail("me@example.com");
        settings.setAuthCode("123456");
        start();
        assertTrue(TestHost.mail().waitForIncomingEmail(5000, 1));
        MimeMessage mail = TestHost.mail().getReceivedMessages()[0];
        assertEquals("me@example.com", mail.getAllRecipients()[0].toString());
        assertEquals(settings.getEmailSubject(), mail.getSubject());
        assertTrue(com.icegreen.greenmail.util.GreenMailUtil.getBody(mail).contains("123456"));
        assertTrue(settings.isAuthMailSent());
    }
}
