/*
 * Walks a fresh install from LockingActivity through AppGuideActivity into the NavigationActivity
 * wizard. The wizard checks the PIN as it is typed, compares the two entries, validates the
 * recovery address and mails it a six-digit code, then opens either the main screen or the
 * hide-icon screen. Mail goes to TestHost.mail(), and the port used for sending comes from the
 * system property privatespace.smtp.port, which one test points at a port with nothing listening.
 * waitFor sleeps and idles the main looper so results of background sends reach the UI; LockTest
 * reuses it.
 */
package com.welvelix.privatespace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.welvelix.privatespace.setting.PasswordManager;
import com.welvelix.privatespace.setting.SetHideAppActivity;
import com.welvelix.privatespacefree.R;

import jakarta.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The first run: guide, PIN twice with its checks, recovery e-mail and its mail, run without hiding or hide. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    private Context ctx;

    @Before
    public void setUp() throws Exception {
        TestHost.install();
        ctx = RuntimeEnvironment.getApplication();
    }

    private static String text(NavigationActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * setText fires the field's text watchers, so the header updates without pressing a button.
     */
    private static void type(NavigationActivity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    /** Waits for an AsyncTask's result to reach the main looper. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds, idling the main looper each time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void freshInstallLeadsThroughTheGuideToTheWizard() {
        LockingActivity lock = Robolectric.buildActivity(LockingActivity.class).setup().get();
        // With no PIN stored, the lock screen finishes itself and starts the guide.
        assertTrue(lock.isFinishing());
        Intent next = shadowOf(lock).getNextStartedActivity();
        assertEquals(AppGuideActivity.class.getName(), next.getComponent().getClassName());

        AppGuideActivity guide = Robolectric.buildActivity(AppGuideActivity.class, next).setup().get();
        guide.findViewById(R.id.btn_page_ok).performClick();
        assertEquals(NavigationActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void pinChecksShowTheirMessages() {
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        type(nav, R.id.et_pin_entry, "12");
        // Two digits fall below the minimum of 4 passed as the message's argument.
        assertEquals(ctx.getString(R.string.lockpassword_pin_too_short, 4), text(nav, R.id.headerText));
        type(nav, R.id.et_pin_entry, "12345678901234567");
        // Seventeen digits exceed the maximum of 16.
        assertEquals(ctx.getString(R.string.lockpassword_pin_too_long, 16), text(nav, R.id.headerText));
        type(nav, R.id.et_pin_entry, "12a4");
        // A letter and a space give two different messages.
        assertEquals(ctx.getString(R.string.lockpassword_pin_contains_non_digits), text(nav, R.id.headerText));
        type(nav, R.id.et_pin_entry, "12 4");
        assertEquals(ctx.getString(R.string.lockpassword_illegal_character), text(nav, R.id.headerText));

        type(nav, R.id.et_pin_entry, "1234");
        type(nav, R.id.re_et_pin_entry, "1235");
        // The bottom button checks both entries; on a mismatch the wizard stays on its PIN stage
        // and stores no password.
        nav.findViewById(R.id.btn_bottom).performClick();
        assertEquals(ctx.getString(R.string.navigation_confirm_pins_dont_match), text(nav, R.id.headerText));
        assertFalse(new PasswordManager(ctx).hasStoredPassword());
    }

    /** Sets the PIN 1234 twice and the address; returns the wizard on its hide-icon stage. */
    private NavigationActivity throughPinAndMail() throws Exception {
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        type(nav, R.id.et_pin_entry, "1234");
        type(nav, R.id.re_et_pin_entry, "1234");
        nav.findViewById(R.id.btn_bottom).performClick();

        // An address without '@' is rejected and the wizard stays on the mail stage.
        type(nav, R.id.et_mail_entry, "owner-example.com");
        nav.findViewById(R.id.btn_bottom).performClick();
        assertEquals(ctx.getString(R.string.text_saft_mail_invalid), text(nav, R.id.saft_mail_headerText));

        type(nav, R.id.et_mail_entry, "owner@example.com");
        nav.findViewById(R.id.btn_bottom).performClick();
        // The mail is sent in the background, so the box is polled until exactly one message
        // arrives.
        waitFor(() -> TestHost.mail().getReceivedMessages().length == 1);
        return nav;
    }

    @Test
    public void pinAndMailThenRunWithoutHiding() throws Exception {
        NavigationActivity nav = throughPinAndMail();
        AppSettings settings = AppSettings.getInstance(ctx);
        String code = settings.getAuthCode();
        // The code is exactly six digits, and the same code appears in the mail body.
        assertTrue(code.matches("\\d{6}"));
        assertEquals("owner@example.com", settings.getAuthEmail());
        MimeMessage mail = TestHost.mail().getReceivedMessages()[0];
        assertEquals("owner@example.com", mail.getAllRecipients()[0].toString());
        assertTrue(((String) mail.getContent()).contains(code));
        // The success toast appears once the send's result reaches the main thread.
        waitFor(() -> ctx.getString(R.string.toast_send_mail_succeeded)
                .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));

        // On the hide-icon stage the same bottom button finishes without hiding and opens the main
        // screen.
        nav.findViewById(R.id.btn_bottom).performClick();
        assertEquals(PrivateSpaceActivity.class.getName(),
                shadowOf(nav).getNextStartedActivity().getComponent().getClassName());
        // The guide is marked done, so it is not shown again.
        assertFalse(settings.isGuideNeeded());
        assertTrue(PasswordManager.isPasswordMatching(ctx, "1234"));
        assertFalse(PasswordManager.isPasswordMatching(ctx, "1235"));
    }

    @Test
    public void hideTheIconGoesToTheHideScreenWithThePin() throws Exception {
        NavigationActivity nav = throughPinAndMail();
        // The hide path passes a hide request to SetHideAppActivity and also marks the guide done.
        nav.findViewById(R.id.btn_set_hide_appicon).performClick();
        Intent next = shadowOf(nav).getNextStartedActivity();
        assertEquals(SetHideAppActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("hide_request", false));
        assertFalse(AppSettings.getInstance(ctx).isGuideNeeded());
    }

    @Test
    public void unreachableMailServerShowsTheFailure() throws Exception {
        // The old port is saved so the finally block can put it back for later tests.
        String port = System.getProperty("privatespace.smtp.port");
        // Binding port 0 picks a free port; closing the socket right away leaves nothing listening
        // there, so the send fails.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        System.setProperty("privatespace.smtp.port", String.valueOf(closed.getLocalPort()));
        closed.close();
        try {
            NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
            type(nav, R.id.et_pin_entry, "1234");
            type(nav, R.id.re_et_pin_entry, "1234");
            nav.findViewById(R.id.btn_bottom).performClick();
            type(nav, R.id.et_mail_entry, "owner@example.com");
            nav.findViewById(R.id.btn_bottom).performClick();
            // The failure shows up only as a toast after the background send gives up.
            waitFor(() -> ctx.getString(R.string.toast_send_mail_failed)
                    .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("privatespace.smtp.port", port);
        }
    }
}
