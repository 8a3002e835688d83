/*
 * Robolectric tests for the More tab and the screens it opens: FAQ, feedback, rate, About,
 * localisation help, the developer screen and earn-points. Tests start an activity, tap rows of a
 * ThinkList by index, and read the intents that were started, the dialogs and toasts shown, and
 * AppPrefs or AppSettings values. Background work such as the feedback upload or the update check
 * is awaited by polling that sleeps and idles the main looper, or through FirstRunTest.waitFor.
 * The package-private helpers text, press and clickable are also used by MainScreenTest.
 */
package com.welvelix.privatespace;

import static com.welvelix.privatespace.FirstRunTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.welvelix.common.Logger;
import com.welvelix.common.ui.thinklist.ThinkList;
import com.welvelix.privatespace.more.AboutActivity;
import com.welvelix.privatespace.more.DeveloperActivity;
import com.welvelix.privatespace.more.FaqActivity;
import com.welvelix.privatespace.more.FeedbackActivity;
import com.welvelix.privatespace.more.L10nSupportActivity;
import com.welvelix.privatespace.service.LogCollector;
import com.welvelix.privatespacefree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Locale;
import java.util.Map;

/** The More tab and the screens it opens, as the free build shows them. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

    /**
     * The Robolectric application, fetched again for every test.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before each test so every screen started here sees the host TestHost.install
        // prepares.
        TestHost.install();
        app = RuntimeEnvironment.getApplication();
    }

    private static <T extends Activity> T start(Class<T> cls) {
        // Unlike MainScreenTest's start, this does not idle the looper; clickRow, press and
        // latestDialog do that afterwards.
        return Robolectric.buildActivity(cls).setup().get();
    }

    private static void clickRow(Activity activity, int listId, int row) {
        // Rows are addressed by child index, so the tests depend on the list's row order; the idle
        // runs the work the click posts.
        clickable(((ThinkList) activity.findViewById(listId)).getChildAt(row)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The view a tap on the row reaches: the row itself or the first clickable view inside it. */
    static View clickable(View view) {
        // Goes down only through first children. A leaf that is not clickable is returned as it
        // is, and clicking it may then do nothing.
        if (view.isClickable() || !(view instanceof ViewGroup)) {
            return view;
        }
        return clickable(((ViewGroup) view).getChildAt(0));
    }

    private static Intent next(Activity activity) {
        // Each call takes the next recorded start and removes it, so successive calls see
        // successive starts; it gives null when nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The chooser's wrapped intent. */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser must wrap the real intent in EXTRA_INTENT; the assertion above fails first
        // if the start was not a chooser.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog latestDialog() {
        // Idling first lets a pending show run. The cast assumes the most recent dialog is an
        // AlertDialog.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Row order on the More list is 0 FAQ, 1 feedback mail, 2 rate, 3 About, 4 more apps; five
     * rows in all.
     */
    @Test
    public void menuOpensFaqFeedbackAboutAndMoreApps() {
        MoreActivity more = start(MoreActivity.class);
        assertEquals(app.getString(R.string.title_message_more),
                ((TextView) more.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(5, ((ThinkList) more.findViewById(R.id.tlv_more)).getChildCount());

        clickRow(more, R.id.tlv_more, 0);
        assertEquals(FaqActivity.class.getName(), next(more).getComponent().getClassName());

        clickRow(more, R.id.tlv_more, 1);
        Intent mail = chosen(next(more));
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Feedback"));

        clickRow(more, R.id.tlv_more, 3);
        assertEquals(AboutActivity.class.getName(), next(more).getComponent().getClassName());

        clickRow(more, R.id.tlv_more, 4);
        assertEquals("market://search?q=pub:Welvelix", next(more).getDataString());
    }

    @Test
    public void feedbackReachesTheMakersStandIn() throws Exception {
        // Counting stored feedbacks first makes index before point at the one this test sends,
        // even if earlier tests left some.
        int before = TestHost.server().getFeedbacks().size();
        FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((TextView) screen.findViewById(R.id.et_email)).setText("not-an-address");
        ((TextView) screen.findViewById(R.id.et_feedback)).setText("The lock screen is great");
        // A malformed email is refused on the spot with the format error dialog, and nothing is
        // sent.
        screen.findViewById(R.id.btn_feedback_ok).performClick();
        assertEquals(app.getString(R.string.dialog_content_feedback_email_format_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((TextView) screen.findViewById(R.id.et_email)).setText("user@example.com");
        ((TextView) screen.findViewById(R.id.et_name)).setText("Ann");
        screen.findViewById(R.id.btn_feedback_ok).performClick();
        // The valid submission completes in the background, so the test waits for the success
        // dialog before reading the server's record.
        waitFor(() -> app.getString(R.string.dialog_content_feedback_succeeded).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        Map<String, String> got = TestHost.server().getFeedbacks().get(before);
        assertEquals("The lock screen is great", got.get("content"));
        assertEquals("user@example.com", got.get("email"));
        assertEquals("Ann", got.get("user_name"));
        assertEquals(AppPrefs.getUserId(app), got.get("user_id"));
    }

    @Test
    public void moreAppsWithoutMarketShowsTheErrorDialog() {
        MoreActivity more = start(MoreActivity.class);
        // With checkActivities on, starting an intent that nothing resolves fails, which drives
        // the market-open failure dialog.
        shadowOf(app).checkActivities(true);
        clickRow(more, R.id.tlv_more, 4);
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.dialog_content_open_android_market_failed),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void rateFromMenuOpensMarketAndMarksRated() {
        MoreActivity more = start(MoreActivity.class);
        clickRow(more, R.id.tlv_more, 2);
        // The menu's rate dialog is a DialogFragment tagged "rate"; here its never-show box is
        // hidden, unlike the startup rate dialog.
        DialogFragment rate = (DialogFragment) more.getSupportFragmentManager().findFragmentByTag("rate");
        assertNotNull(rate);
        AlertDialog dialog = (AlertDialog) rate.getDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.cb_never_show).getVisibility());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // A further idle lets the work the button posted run before the started activity is read.
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=" + app.getPackageName(), next(more).getDataString());
        assertTrue(AppSettings.getInstance(app).isRated());
    }

    @Test
    public void shareUpgradeEarnPointsAndGallery() {
        MoreActivity more = start(MoreActivity.class);
        // The title bar's right button shares plain text through a chooser.
        more.findViewById(R.id.btn_title_right_button).performClick();
        Intent share = chosen(next(more));
        assertEquals("text/plain", share.getType());
        assertEquals(app.getText(R.string.share_text).toString(), share.getStringExtra(Intent.EXTRA_TEXT));

        more.findViewById(R.id.btn_upgrade_to_pro).performClick();
        assertEquals("market://details?id=com.welvelix.privatespace", next(more).getDataString());
        more.findViewById(R.id.btn_earn_points_for_free).performClick();
        Intent earn = next(more);
        assertEquals(EarnPointsActivity.class.getName(), earn.getComponent().getClassName());
        // The earn-points screen is built with the very intent More started, so any extras it
        // carries reach it.
        EarnPointsActivity points = Robolectric.buildActivity(EarnPointsActivity.class, earn).setup().get();
        assertEquals(app.getString(R.string.text_earn_points),
                ((TextView) points.findViewById(R.id.tv_page_text)).getText().toString());

        ((ViewGroup) more.findViewById(R.id.more_apps_gallery)).getChildAt(0).performClick();
        String pkg = AppSettings.DEFAULT_PROMOTION.packageName;
        assertEquals("market://details?id=" + pkg, next(more).getDataString());
        assertEquals(1, AppPrefs.prefs(app).getInt("promotion_click_MoreTools_" + pkg, 0));
    }

    @Test
    public void upgradeButtonsAreHiddenOnlyWhenLicensed() {
        MoreActivity free = start(MoreActivity.class);
        assertEquals(View.VISIBLE, free.findViewById(R.id.btn_upgrade_to_pro).getVisibility());
        assertEquals(View.VISIBLE, free.findViewById(R.id.btn_earn_points_for_free).getVisibility());
        // Setting the licensed flag before the second start hides both upgrade buttons and the
        // upgrade text.
        AppPrefs.prefs(app).edit().putBoolean(LicenseChecker.KEY_LICENSED, true).commit();
        MoreActivity pro = start(MoreActivity.class);
        assertEquals(View.GONE, pro.findViewById(R.id.btn_upgrade_to_pro).getVisibility());
        assertEquals(View.GONE, pro.findViewById(R.id.btn_earn_points_for_free).getVisibility());
        assertEquals(View.GONE, pro.findViewById(R.id.tv_upgrade_to_pro).getVisibility());
    }

    @Test
    public void faqLoadsTheLocalisedPage() {
        FaqActivity faq = start(FaqActivity.class);
        assertFalse(faq.isFinishing());
        WebView web = (WebView) faq.findViewById(R.id.wbFaq);
        // The language and region parameters follow the test's default en/us locale.
        assertEquals("http://help.example/faq/privatespace/?lan=en&rg=us", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void faqWithoutNetworkToastsAndCloses() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the FAQ screen gives up at once, shows the network error toast
        // and finishes.
        shadowOf(cm).setActiveNetworkInfo(null);
        FaqActivity faq = start(FaqActivity.class);
        assertTrue(faq.isFinishing());
        assertEquals(app.getString(R.string.error_message_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsVersionAndWhatsNew() throws Exception {
        AboutActivity about = start(AboutActivity.class);
        String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        TextView version = (TextView) about.findViewById(R.id.tv_version);
        // The version label holds the installed versionName after a space. Tapping it opens
        // what's-new, titled with that name and showing the first entry of the content array.
        assertTrue(version.getText().toString().contains(" " + versionName));
        version.performClick();
        AlertDialog whatsNew = latestDialog();
        assertEquals(app.getString(R.string.dialog_title_whats_new, versionName), shadowOf(whatsNew).getTitle().toString());
        assertTrue(((TextView) whatsNew.findViewById(android.R.id.message)).getText().toString()
                .contains(app.getResources().getStringArray(R.array.dialog_what_is_new_content)[0]));
    }

    @Test
    public void aboutUpdateCheckAsksTheMakersServer() throws Exception {
        // 100000 is above the installed code, so the check offers "9.9" and stores that code as
        // the new version; confirming opens this package's market page.
        TestHost.server().setVersion(100000, "9.9");
        AboutActivity about = start(AboutActivity.class);
        clickRow(about, R.id.tlv_about, 0);
        AlertDialog dialog = waitForDialog();
        assertEquals(app.getString(R.string.dialog_title_new_version_available, "9.9"), shadowOf(dialog).getTitle().toString());
        assertEquals(100000L, AppPrefs.getNewVersionCode(app));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + app.getPackageName(), next(about).getDataString());

        int installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // When the server reports the installed code itself, there is no dialog, only the
        // no-new-version toast, polled for up to 100 × 20 ms.
        TestHost.server().setVersion(installed, "same");
        clickRow(about, R.id.tlv_about, 0);
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(app.getString(R.string.toast_no_new_version), ShadowToast.getTextOfLatestToast());
    }

    /** Runs background work until a new dialog shows. */
    private static AlertDialog waitForDialog() throws InterruptedException {
        // The loop ends as soon as any dialog exists, so it only waits correctly when no dialog
        // was created earlier in the test.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return latestDialog();
    }

    @Test
    public void aboutOpensL10nMailUsAndPrivacy() {
        AboutActivity about = start(AboutActivity.class);
        clickRow(about, R.id.tlv_about, 1);
        Intent l10n = next(about);
        assertEquals(L10nSupportActivity.class.getName(), l10n.getComponent().getClassName());
        L10nSupportActivity help = Robolectric.buildActivity(L10nSupportActivity.class, l10n).setup().get();
        clickRow(help, R.id.tlv_l10n_support, 0);
        Intent mail = chosen(next(help));
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("[PrivateSpace_Free] Improve a translation"));

        clickRow(about, R.id.tlv_about, 2);
        assertEquals("feedback@mail.example", chosen(next(about)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        clickRow(about, R.id.tlv_about, 3);
        Intent privacy = next(about);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertTrue(privacy.getDataString().startsWith("http://www.vendor.example/doc/privacy/privatespace?lan=en&rg=us&appv="));
    }

    @Test
    public void developerDoorRefusesAWrongPassword() {
        AboutActivity about = start(AboutActivity.class);
        about.findViewById(R.id.tlv_copyright).performLongClick();
        AlertDialog door = latestDialog();
        EditText field = findEditText(door.getWindow().getDecorView());
        field.setText("not-the-password");
        press(door, AlertDialog.BUTTON_POSITIVE);
        assertTrue(door.isShowing());
        assertNull(next(about));
        assertFalse(AppPrefs.isDeveloperDoorOpened(app));

        // Once the door flag is set, the same long press goes straight to DeveloperActivity
        // without asking.
        AppPrefs.setDeveloperDoorOpened(app, true);
        about.findViewById(R.id.tlv_copyright).performLongClick();
        assertEquals(DeveloperActivity.class.getName(), next(about).getComponent().getClassName());
    }

    private static EditText findEditText(View view) {
        // Depth-first in child order; returns the first EditText found, or null when the tree has
        // none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void debugLogStartsAndIsMailedWhenStopped() throws Exception {
        File dir = new File(LogCollector.logFilePath).getParentFile();
        dir.mkdirs();
        // A leftover file in the log directory shows whether starting the log clears older logs.
        File stale = new File(dir, "old.log");
        assertTrue(stale.createNewFile());
        AboutActivity about = start(AboutActivity.class);
        View debug = about.findViewById(R.id.tlv_debug);
        assertEquals(View.GONE, debug.getVisibility());
        // The debug list stays hidden until the About icon is long-pressed.
        about.findViewById(R.id.iv_about_icon).performLongClick();
        assertEquals(View.VISIBLE, debug.getVisibility());
        // The first debug row turns on both the track log and the debug log, shows a toast, and
        // relabels itself as the stop item.
        clickRow(about, R.id.tlv_debug, 0);
        assertTrue(AppPrefs.isTrackLogEnabled(app));
        assertTrue(AppPrefs.isDebugLogEnabled(app));
        assertEquals(app.getString(R.string.toast_started_track_log), ShadowToast.getTextOfLatestToast());
        assertTrue(text(debug).contains(app.getString(R.string.item_text_stop_track_log)));
        // the log collector started with it begins a fresh log
        assertTrue(dir.isDirectory());
        assertFalse(stale.exists());

        // A second tap stops tracking and asks to mail the log; confirming sends ps_debug.log
        // through a chooser as message/rfc822.
        clickRow(about, R.id.tlv_debug, 0);
        assertFalse(AppPrefs.isTrackLogEnabled(app));
        AlertDialog ask = latestDialog();
        press(ask, AlertDialog.BUTTON_POSITIVE);
        Intent mail = chosen(next(about));
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("[PrivateSpace_Free_"));
        assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/ps_debug.log"));
    }

    @Test
    public void developerScreenSetsCountersAndFlags() {
        AppPrefs.setLaunchCount(app, 7);
        DeveloperActivity dev = start(DeveloperActivity.class);
        ThinkList infos = (ThinkList) dev.findViewById(R.id.tlv_infos);
        // Row 2 of the info list shows the launch count, 7 here.
        assertTrue(text(infos.getChildAt(2)).contains("7"));

        // The first diagnostic row's toggle flips both the stored debug-log flag and Logger's
        // private static logToFile, which is read by reflection.
        View debugLog = ((ViewGroup) dev.findViewById(R.id.tlv_diagnostic)).getChildAt(0).findViewById(R.id.ll_toggle);
        debugLog.performClick();
        assertTrue(AppPrefs.isDebugLogEnabled(app));
        assertTrue(ReflectionHelpers.<Boolean>getStaticField(Logger.class, "logToFile"));
        debugLog.performClick();
        assertFalse(AppPrefs.isDebugLogEnabled(app));
        assertFalse(ReflectionHelpers.<Boolean>getStaticField(Logger.class, "logToFile"));
        clickRow(dev, R.id.tlv_diagnostic, 1);
        // Row 1 writes the fixed install time this assertion expects; row 2 resets the launch
        // count to 0.
        assertEquals(946684800000L, AppPrefs.getInstallTime(app));
        clickRow(dev, R.id.tlv_diagnostic, 2);
        assertEquals(0, AppPrefs.getLaunchCount(app));

        clickRow(dev, R.id.tlv_diagnostic, 3);
        AlertDialog count = latestDialog();
        EditText field = findEditText(count.getWindow().getDecorView());
        // Input that is not a number, "x1", and one beyond the int range, "12345678901" against a
        // maximum of 2147483647, both keep the dialog open. "42" is accepted, stored and shown in
        // the info list.
        field.setText("x1");
        press(count, AlertDialog.BUTTON_POSITIVE);
        assertTrue(count.isShowing());
        field.setText("12345678901");
        press(count, AlertDialog.BUTTON_POSITIVE);
        assertTrue(count.isShowing());
        field.setText("42");
        press(count, AlertDialog.BUTTON_POSITIVE);
        assertFalse(count.isShowing());
        assertEquals(42, AppPrefs.getLaunchCount(app));
        assertTrue(text(((ThinkList) dev.findViewById(R.id.tlv_infos)).getChildAt(2)).contains("42"));

        AppPrefs.setCrossPromotionShown(app, true);
        // Row 4 resets the cross-promotion state and confirms with a toast.
        clickRow(dev, R.id.tlv_diagnostic, 4);
        assertEquals("Cross Promotion Status has been reset", ShadowToast.getTextOfLatestToast());

        // Rows 5 and 6 each post one notification, two in all; the one with id 2 carries the
        // expected title.
        clickRow(dev, R.id.tlv_diagnostic, 5);
        clickRow(dev, R.id.tlv_diagnostic, 6);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(nm).size());
        assertEquals("Test User", shadowOf(nm).getNotification(2).extras.getString(Notification.EXTRA_TITLE));
    }

    /** All texts of the view and its children, joined. */
    static String text(View view) {
        // A TextView gives its own text without a separator. A group gives each child's text
        // followed by '|', for example "A|B|" for two TextViews; any other view gives "".
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(text(((ViewGroup) view).getChildAt(i))).append('|');
            }
        }
        return all.toString();
    }

    @Test
    public void l10nOffersANewTranslationForAnUnsupportedLanguage() {
        Locale saved = Locale.getDefault();
        // Under a German default locale, a language the app lacks, the help row offers a new
        // translation named German. The finally block restores the locale so later tests are
        // unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            L10nSupportActivity help = start(L10nSupportActivity.class);
            clickRow(help, R.id.tlv_l10n_support, 0);
            assertTrue(chosen(next(help)).getStringExtra(Intent.EXTRA_SUBJECT)
                    .startsWith("[PrivateSpace_Free] Translate to a new language (German)"));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void faqLoadErrorToastsAndCloses() {
        FaqActivity faq = start(FaqActivity.class);
        WebView web = (WebView) faq.findViewById(R.id.wbFaq);
        // -2 is WebViewClient's host-lookup error code. A load error hides the progress bar, shows
        // the network toast and finishes the screen.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "http://help.example/");
        assertTrue(faq.isFinishing());
        assertEquals(View.GONE, faq.findViewById(R.id.pb_loading).getVisibility());
        assertEquals(app.getString(R.string.error_message_network), ShadowToast.getTextOfLatestToast());
    }
}
