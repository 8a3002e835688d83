/*
 * Covers LockingActivity and the PIN screens against the state setUp creates: PIN 1234, a recovery
 * address, and a verification code that begins with zeros. Keys go through the on-screen
 * KeyboardView's listener, taken by reflection, so the tests exercise each screen's own key
 * handling rather than typing into the field. The lockout countdown is driven by advancing the
 * main looper's clock. Mail sends are awaited with FirstRunTest.waitFor, and the security-e-mail
 * test also queues an AsyncTask to recreate its screen mid-send.
 */
package com.welvelix.privatespace;

import static com.welvelix.privatespace.FirstRunTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.welvelix.privatespace.setting.ChangeAuthEmailActivity;
import com.welvelix.privatespace.setting.ChoosePasswordActivity;
import com.welvelix.privatespace.setting.ConfirmPasswordActivity;
import com.welvelix.privatespace.setting.PasswordManager;
import com.welvelix.privatespacefree.R;

import jakarta.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The lock screen and the PIN screens: unlock, lockout, forgotten PIN, recovery code, security e-mail. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

    private Context ctx;
    private AppSettings settings;

    @Before
    public void setUp() throws Exception {
        TestHost.install();
        ctx = RuntimeEnvironment.getApplication();
        settings = AppSettings.getInstance(ctx);
        // as the first run leaves it: PIN 1234, recovery address and a code with leading zeros
        new PasswordManager(ctx).savePassword("1234", DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        settings.setSafeMail("owner@example.com");
        settings.setVerificationCode("004217");
        settings.setShowNavigation(ctx, false);
    }

    /** Presses the keys of the screen's PIN keyboard; '\n' is its Done key, '<' its Delete key. */
    static void press(Activity a, String keys) {
        // The listener getter is not public on KeyboardView, so it is called by reflection.
        KeyboardView.OnKeyboardActionListener kb = ReflectionHelpers.callInstanceMethod(
                a.findViewById(R.id.keyboard), "getOnKeyboardActionListener");
        for (char c : keys.toCharArray()) {
            // Any other character is sent as its own char code, so "12\n" sends 49, 50 and then
            // KEYCODE_DONE.
            kb.onKey(c == '\n' ? Keyboard.KEYCODE_DONE : c == '<' ? Keyboard.KEYCODE_DELETE : c, null);
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Null when the activity started nothing.
     */
    private static String started(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void unlockOpensTheMainScreenOnTheRightPinOnly() {
        LockingActivity lock = Robolectric.buildActivity(LockingActivity.class).setup().get();
        // The forgot button stays hidden until a lockout.
        assertEquals(View.GONE, lock.findViewById(R.id.btn_forgot).getVisibility());
        // A wrong PIN confirmed with Done shows the error and opens nothing.
        press(lock, "1235\n");
        assertEquals(ctx.getString(R.string.prompt_confirm_lock_pattern_error), text(lock, R.id.tv_prompt));
        assertNull(started(lock));
        assertFalse(lock.isFinishing());

        // Four right digits unlock without the Done key.
        press(lock, "1234");
        assertEquals(PrivateSpaceActivity.class.getName(), started(lock));
        assertTrue(lock.isFinishing());
    }

    @Test
    public void threeWrongPinsLockOutFor30Seconds() {
        LockingActivity lock = Robolectric.buildActivity(LockingActivity.class).setup().get();
        // Three wrong PINs, each confirmed with Done, start the lockout.
        press(lock, "1111\n2222\n3333\n");
        shadowOf(Looper.getMainLooper()).idle();
        // The header counts down from 30 seconds; the field is disabled and the forgot button
        // shows.
        assertEquals(ctx.getString(R.string.prompt_too_many_failed_confirmation_attempts_header, 30),
                text(lock, R.id.tv_prompt));
        assertFalse(lock.findViewById(R.id.passwordEntry).isEnabled());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.btn_forgot).getVisibility());

        // a lock screen opened meanwhile keeps the lockout
        LockingActivity again = Robolectric.buildActivity(LockingActivity.class).setup().get();
        assertFalse(again.findViewById(R.id.passwordEntry).isEnabled());
        // the keyboard types nothing into the disabled field
        press(again, "1234");
        // The field stays empty and nothing opens.
        assertEquals("", text(again, R.id.passwordEntry));
        assertNull(started(again));

        // Ten seconds in, the header shows 20 left; another 21 seconds, 31 in all, pass the end of
        // the lockout and bring back the normal prompt with the field enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(ctx.getString(R.string.prompt_too_many_failed_confirmation_attempts_header, 20),
                text(lock, R.id.tv_prompt));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(ctx.getString(R.string.prompt_enter_lock_pin_to_unlock), text(lock, R.id.tv_prompt));
        assertTrue(lock.findViewById(R.id.passwordEntry).isEnabled());
        press(lock, "1234");
        assertEquals(PrivateSpaceActivity.class.getName(), started(lock));
    }

    @Test
    public void deletingAWrongGuessCountsAsAWrongAttempt() {
        LockingActivity lock = Robolectric.buildActivity(LockingActivity.class).setup().get();
        // Two wrong PINs leave the field enabled.
        press(lock, "1111\n2222\n");
        assertTrue(lock.findViewById(R.id.passwordEntry).isEnabled());
        // Four wrong digits followed by Delete count as the third wrong attempt and start the
        // lockout.
        press(lock, "1235<");
        assertFalse(lock.findViewById(R.id.passwordEntry).isEnabled());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.btn_forgot).getVisibility());
    }

    /** The wallpaper task's check (the host can't hand out a wallpaper): a narrow black one is blank too. */
    @Test
    public void narrowBlackWallpaperCountsAsBlank() {
        // A 50x200 bitmap, narrower than it is tall, filled with black.
        Bitmap black = Bitmap.createBitmap(50, 200, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        assertTrue(LockingActivity.isBlankBitmap(black));
        // A single white pixel in its lower part is enough to make it non-blank.
        black.setPixel(25, 150, Color.WHITE);
        assertFalse(LockingActivity.isBlankBitmap(black));
    }

    @Test
    public void forgotShowsTheMaskedAddressAndResendsTheCode() throws Exception {
        LockingActivity lock = Robolectric.buildActivity(LockingActivity.class).setup().get();
        press(lock, "1111\n2222\n3333\n");
        lock.findViewById(R.id.btn_forgot).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The shown address keeps the first two characters of its local part and replaces the rest
        // with three asterisks.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("ow***@example.com"));

        // The positive button mails the stored code unchanged, leading zeros included.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> TestHost.mail().getReceivedMessages().length == 1);
        MimeMessage mail = TestHost.mail().getReceivedMessages()[0];
        assertEquals("owner@example.com", mail.getAllRecipients()[0].toString());
        assertTrue(((String) mail.getContent()).contains("004217"));
    }

    @Test
    public void theMailedCodeOpensChoosePasswordForANewPin() {
        LockingActivity lock = Robolectric.buildActivity(LockingActivity.class).setup().get();
        // The six-digit stored code typed on the lock screen opens ChoosePasswordActivity instead
        // of unlocking.
        press(lock, "004217");
        Intent next = shadowOf(lock).getNextStartedActivity();
        assertEquals(ChoosePasswordActivity.class.getName(), next.getComponent().getClassName());

        ChoosePasswordActivity choose = Robolectric.buildActivity(ChoosePasswordActivity.class, next).setup().get();
        // Three digits with Done are too short for the minimum of 4.
        press(choose, "567\n");
        assertEquals(ctx.getString(R.string.lockpassword_pin_too_short, 4), text(choose, R.id.headerText));
        // Two different entries give the mismatch message; two matching entries then save the new
        // PIN and open the main screen.
        press(choose, "5678\n5679\n");
        assertEquals(ctx.getString(R.string.navigation_confirm_pins_dont_match), text(choose, R.id.headerText));
        press(choose, "5678\n5678\n");
        assertEquals(PrivateSpaceActivity.class.getName(), started(choose));
        // The new PIN replaces the old one, so 1234 no longer matches.
        assertTrue(PasswordManager.isPasswordMatching(ctx, "5678"));
        assertFalse(PasswordManager.isPasswordMatching(ctx, "1234"));
    }

    @Test
    public void confirmPasswordAnswersOkOnTheRightPinOnly() {
        ConfirmPasswordActivity confirm = Robolectric.buildActivity(ConfirmPasswordActivity.class).setup().get();
        press(confirm, "4321");
        // The next button checks the typed PIN; a wrong one shows a message and keeps the screen
        // open.
        confirm.findViewById(R.id.next_button).performClick();
        assertEquals(ctx.getString(R.string.lockpassword_need_to_unlock_wrong), text(confirm, R.id.headerText));
        assertFalse(confirm.isFinishing());
        // The Done key confirms too; the right PIN finishes with RESULT_OK.
        press(confirm, "1234\n");
        assertTrue(confirm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());

        ConfirmPasswordActivity cancelled = Robolectric.buildActivity(ConfirmPasswordActivity.class).setup().get();
        cancelled.findViewById(R.id.cancel_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        // With the hash removed there is no PIN, so the screen answers OK at once without asking.
        AppPrefs.prefs(ctx).edit().remove("password_hash").commit();
        ConfirmPasswordActivity noPin = Robolectric.buildActivity(ConfirmPasswordActivity.class).setup().get();
        assertTrue(noPin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(noPin).getResultCode());
    }

    @Test
    public void securityEmailScreenChangesTheAddressAndMailsANewCode() throws Exception {
        ChangeAuthEmailActivity screen = Robolectric.buildActivity(ChangeAuthEmailActivity.class).setup().get();
        assertEquals("owner@example.com", text(screen, R.id.et_email));
        // The first press makes the field editable for an e-mail address.
        screen.findViewById(R.id.btn_edit_save).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                ((TextView) screen.findViewById(R.id.et_email)).getInputType());
        ((TextView) screen.findViewById(R.id.et_email)).setText("not-an-address");
        screen.findViewById(R.id.btn_edit_save).performClick();
        // An invalid address brings up a format error dialog, and the stored address stays as it
        // was.
        assertEquals(ctx.getString(R.string.dialog_content_email_format_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("owner@example.com", settings.getAuthEmail());

        ((TextView) screen.findViewById(R.id.et_email)).setText("new@example.org");
        screen.findViewById(R.id.btn_edit_save).performClick();
        // Confirming in the dialog saves the address, makes a new code, mails it in the background
        // and finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("new@example.org", settings.getAuthEmail());
        assertTrue(screen.isFinishing());
        // Waits until the single mail has arrived and the stored code has changed from the old
        // one.
        waitFor(() -> TestHost.mail().getReceivedMessages().length == 1 && !"004217".equals(settings.getAuthCode()));
        MimeMessage mail = TestHost.mail().getReceivedMessages()[0];
        assertEquals("new@example.org", mail.getAllRecipients()[0].toString());
        assertTrue(((String) mail.getContent()).contains(settings.getAuthCode()));

        ActivityController<ChangeAuthEmailActivity> again =
                Robolectric.buildActivity(ChangeAuthEmailActivity.class).setup();
        // turned while the mail goes out: the new screen shows the result
        java.util.List<Runnable> sends = new java.util.ArrayList<>();
        // Queues the AsyncTask instead of running it, so the screen can be recreated before the
        // send happens.
        ShadowPausedAsyncTask.overrideExecutor(sends::add);
        again.get().findViewById(R.id.btn_resend_authmail).performClick();
        again.recreate();
        // The queued send runs only after recreate, so its result has to find the new activity
        // instance.
        sends.forEach(Runnable::run);
        waitFor(() -> TestHost.mail().getReceivedMessages().length == 2);
        waitFor(() -> ctx.getString(R.string.dialog_send_auth_mail_succeeded).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // After recreate, again.get() is the new instance, which owns the dialog with the result.
        assertSame(again.get(), ShadowAlertDialog.getLatestAlertDialog().getOwnerActivity());
        assertTrue(((String) TestHost.mail().getReceivedMessages()[1].getContent()).contains(settings.getAuthCode()));
    }
}
