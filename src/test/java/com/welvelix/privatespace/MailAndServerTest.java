package com.welvelix.privatespace;

import static com.welvelix.privatespace.FirstRunTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.TextView;

import com.welvelix.privatespace.more.FeedbackActivity;
import com.welvelix.privatespace.service.LogCollector;
import com.welvelix.privatespace.util.LicenseHelper;
import com.welvelix.privatespacefree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Map;

/** Feedback and the version check against the maker's stand-in; licence; the log collector. */
@RunWith(RobolectricTestRunner.class)
public class MailAndServerTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestHost.install();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void feedbackReachesTheMakersStandIn() throws Exception {
        int before = TestHost.server().getFeedbacks().size();
        FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((TextView) screen.findViewById(R.id.et_email)).setText("not-an-address");
        ((TextView) screen.findViewById(R.id.et_feedback)).setText("The lock screen is great");
        screen.findViewById(R.id.btn_feedback_ok).performClick();
        assertEquals(app.getString(R.string.dialog_content_feedback_email_format_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((TextView) screen.findViewById(R.id.et_email)).setText("user@example.com");
        ((TextView) screen.findViewById(R.id.et_name)).setText("Ann");
        screen.findViewById(R.id.btn_feedback_ok).performClick();
        waitFor(() -> app.getString(R.string.dialog_content_feedback_succeeded).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        Map<String, String> got = TestHost.server().getFeedbacks().get(before);
        assertEquals("The lock screen is great", got.get("content"));
        assertEquals("user@example.com", got.get("email"));
        assertEquals("Ann", got.get("user_name"));
        assertEquals(AppPrefs.getUserId(app), got.get("user_id"));
    }

    @Test
    public void newerVersionOnTheServerIsStoredAndTheSameIsNot() throws Exception {
        int installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        TestHost.server().setVersion(installed, "same");
        assertFalse(TaskHelper.checkNewVersion(app));
        assertEquals(0, AppPrefs.getNewVersionCode(app));

        TestHost.server().setVersion(installed + 1, "9.9");
        assertTrue(TaskHelper.checkNewVersion(app));
        assertEquals(installed + 1, AppPrefs.getNewVersionCode(app));
        assertEquals("9.9", AppPrefs.getNewVersionName(app));
    }

    @Test
    public void licenceIsUnlicensedUntilSet() {
        assertFalse(LicenseChecker.isLicensed(app));
        assertFalse(LicenseChecker.isProLicense(app));
        assertFalse(LicenseChecker.canAddContact(app));
        assertFalse(LicenseHelper.isPro(app));
        AppPrefs.prefs(app).edit().putBoolean(LicenseChecker.KEY_LICENSED, true).commit();
        assertTrue(LicenseChecker.canAddContact(app));
        assertTrue(LicenseHelper.isPro(app));
    }

    @Test
    public void logCollectorStartsAFreshLogThroughTheApplication() throws Exception {
        File dir = new File(LogCollector.logFilePath).getParentFile();
        dir.mkdirs();
        File stale = new File(dir, "old.log");
        assertTrue(stale.createNewFile());
        PsApplication.getInstance().startSyncService();
        assertTrue(dir.isDirectory());
        assertFalse(stale.exists());
        PsApplication.getInstance().stopSyncService();
    }
}
