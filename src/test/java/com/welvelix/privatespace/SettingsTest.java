/*
 * Exercises the Settings tab: it builds SettingActivity, clicks or toggles its rows by numeric
 * view id, and checks the resulting intents, dialogs and AppSettings values. The static helpers
 * shownDialog, press and message are shared with SettingScreensTest. They drain the main looper
 * before reading a dialog and after clicking one, because dialogs and their button handlers run as
 * posted work, not inline. Several tests cycle the controller from pause through resume after a
 * result arrives, and only then check the rows again.
 */
package com.welvelix.privatespace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.TextView;

import com.welvelix.common.ui.thinklist.ThinkList;
import com.welvelix.privatespace.contact.ContactDataManager;
import com.welvelix.privatespace.contact.model.Contact;
import com.welvelix.privatespace.setting.APNSettingActivity;
import com.welvelix.privatespace.setting.BackupActivity;
import com.welvelix.privatespace.setting.ChangeAppNameActivity;
import com.welvelix.privatespace.setting.ChangeAuthEmailActivity;
import com.welvelix.privatespace.setting.ChangeNotificationIconActivity;
import com.welvelix.privatespace.setting.ChooseAlertAudioActivity;
import com.welvelix.privatespace.setting.ChoosePasswordActivity;
import com.welvelix.privatespace.setting.PasswordManager;
import com.welvelix.privatespace.setting.SetHideAppActivity;
import com.welvelix.privatespacefree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The Settings tab: each item's effect, run from the screen as the tab host starts it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Context ctx;
    private AppSettings settings;
    /**
     * Kept so tests can run the screen through a lifecycle cycle after returning from another
     * screen.
     */
    private ActivityController<SettingActivity> controller;
    private SettingActivity screen;

    @Before
    public void setUp() throws Exception {
        TestHost.install();
        ctx = RuntimeEnvironment.getApplication();
        settings = AppSettings.getInstance(ctx);
    }

    /**
     * Not called from setUp: tests first arrange state such as a saved PIN or contacts, and then
     * build the screen.
     */
    private void open() {
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        screen = controller.get();
    }

    /**
     * Finds the row by its item id and clicks the ll_toggle child inside it.
     */
    private void toggle(int itemId) {
        screen.findViewById(itemId).findViewById(R.id.ll_toggle).performClick();
    }

    /**
     * Takes the next intent the settings screen started; Robolectric returns null when there is
     * none, which hideIconWithoutPinAsksForOne relies on.
     */
    private Intent next() {
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Returns the item's adapter position, or -1 when the item is not in the list; tests use -1 to
     * check that a row was removed.
     */
    private int position(int listId, int itemId) {
        return ((ThinkList) screen.findViewById(listId)).getAdapter().getItemPosition(itemId);
    }

    /**
     * Drains the main looper so a dialog shown by posted work exists, then casts the latest
     * dialog; the cast throws ClassCastException if the latest dialog is not an AlertDialog.
     */
    static AlertDialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Drains the looper after the click so posted follow-ups, such as a next dialog or a started
     * activity, are in place before the caller goes on.
     */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads only the standard message view; a dialog with a custom content view has to be read by
     * its own id, as hideMmsGoesThroughTheApnScreen does with text_content.
     */
    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private int enabledState(String alias) {
        return ctx.getPackageManager().getComponentEnabledSetting(new ComponentName(ctx, alias));
    }

    /** With a PIN set, the toggle hands over to SetHideAppActivity and the ##PIN dial; it turns on once the icon is hidden. */
    @Test
    public void hideIconRunsTheHideFlowAndShowsAgain() {
        // Saving a numeric PIN 1357 before opening the screen makes the hide toggle start the hide
        // flow instead of asking for a PIN.
        new PasswordManager(ctx).savePassword("1357", DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        open();
        toggle(100);
        // The intent asks SetHideAppActivity for its HideAppIcon stage with hide_request set to
        // true; the setting stays off until the flow completes.
        Intent hide = next();
        assertEquals(SetHideAppActivity.class.getName(), hide.getComponent().getClassName());
        assertEquals("HideAppIcon", hide.getStringExtra("ui_stage"));
        assertTrue(hide.getBooleanExtra("hide_request", false));
        assertFalse(settings.isHideAppIcon());

        // Builds the hide screen from that same intent, so it receives the same extras.
        Activity hideScreen = Robolectric.buildActivity(SetHideAppActivity.class, hide).setup().get();
        String shown = ((TextView) hideScreen.findViewById(R.id.text_dial_pin)).getText().toString();
        assertEquals(ctx.getString(R.string.text_dial_pin_sample), shown);
        // without the PIN the screen shows the pattern, no code that could be dialled
        assertFalse(shown.matches("[#*0-9]+"));
        // The bottom button opens the dialer.
        hideScreen.findViewById(R.id.btn_bottom).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(hideScreen).getNextStartedActivity().getAction());

        // dialling ##PIN brings back SetHideAppActivity's last stage, whose button hides the icon
        ctx.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "##1357"), null);
        // The broadcast's receiver runs only once the looper is drained, and the activity it
        // starts is recorded on the application, not on hideScreen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent navDone = shadowOf((android.app.Application) ctx).getNextStartedActivity();
        Activity done = Robolectric.buildActivity(SetHideAppActivity.class, navDone).setup().get();
        done.findViewById(R.id.btn_bottom).performClick();
        assertTrue(settings.isHideAppIcon());
        // Finishing the flow clears the trying flag and disables alias 1.
        assertFalse(settings.isTryingHideApp());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                enabledState("com.welvelix.privatespace.LauncherAlias1"));
        // The closing tip ends with the dial code ##PIN, which here is ##1357.
        AlertDialog tip = shownDialog();
        assertTrue(message(tip).endsWith("##1357"));
        press(tip, AlertDialog.BUTTON_POSITIVE);
        assertEquals(PrivateSpaceActivity.class.getName(),
                shadowOf(done).getNextStartedActivity().getComponent().getClassName());

        // After the lifecycle cycle, item 101 is missing from the general list (position -1) while
        // the icon is hidden.
        controller.pause().stop().restart().start().resume();
        assertEquals(-1, position(R.id.tlv_general_setting, 101));
        // Toggling again shows the icon at once, without the dial flow, and re-enables alias 1.
        toggle(100);
        assertFalse(settings.isHideAppIcon());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                enabledState("com.welvelix.privatespace.LauncherAlias1"));
        assertEquals("The app icon shows again in the launcher.", message(shownDialog()));
        // Item 101 comes back at position 1 of the general list.
        assertEquals(1, position(R.id.tlv_general_setting, 101));
    }

    /** Without a PIN, the toggle asks for one first; a PIN set there leads to the confirm dialog that hides the icon. */
    @Test
    public void hideIconWithoutPinAsksForOne() {
        open();
        toggle(100);
        // Even after two toggles, no activity is started and the setting stays off; a dialog
        // asking for a PIN appears instead.
        toggle(100);
        assertNull(next());
        assertFalse(settings.isHideAppIcon());
        AlertDialog ask = shownDialog();
        assertEquals(ctx.getString(R.string.dialog_content_set_pin_before_hide_icon), message(ask));
        press(ask, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult choose = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ChoosePasswordActivity.class.getName(), choose.intent.getComponent().getClassName());
        // A RESULT_OK with no data from the PIN screen is enough to move on to the confirm dialog.
        shadowOf(screen).receiveResult(choose.intent, Activity.RESULT_OK, null);
        AlertDialog confirm = shownDialog();
        assertEquals(ctx.getString(R.string.dialog_content_confirm_hide_icon), message(confirm));
        assertEquals(ctx.getString(R.string.dialog_title_confirm_hide_icon), shadowOf(confirm).getTitle().toString());
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertTrue(settings.isHideAppIcon());
        // Once the icon is hidden, item 101 leaves the general list.
        assertEquals(-1, position(R.id.tlv_general_setting, 101));
        toggle(100);
        assertFalse(settings.isHideAppIcon());
        // After unhiding, the general list holds six items.
        assertEquals(6, ((ThinkList) screen.findViewById(R.id.tlv_general_setting)).getAdapter().getCount());
    }

    @Test
    public void changeAppNameShowsTheNewNameOnReturn() {
        open();
        // Clicking item 101 starts ChangeAppNameActivity for a result.
        screen.findViewById(101).performClick();
        ShadowActivity.IntentForResult change = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ChangeAppNameActivity.class.getName(), change.intent.getComponent().getClassName());
        // The alias is written directly; after the result and a restart, the row comment ends with
        // the label that SettingScreensTest got for alias 2.
        settings.setAppNameComponent("com.welvelix.privatespace.LauncherAlias2");
        shadowOf(screen).receiveResult(change.intent, Activity.RESULT_OK, null);
        controller.pause().stop().restart().start().resume();
        TextView comment = screen.findViewById(101).findViewById(R.id.tv_list_item_comment);
        assertTrue(comment.getText().toString().endsWith(ctx.getString(R.string.app_name_alias_calculator)));
    }

    @Test
    public void plainTogglesStoreTheirSetting() {
        open();
        // Items 102, 207, 300 and 301 each switch their stored flag on without a dialog, and a
        // second toggle of 102 switches it back off.
        toggle(102);
        toggle(207);
        toggle(300);
        toggle(301);
        assertTrue(settings.isShakeCloseEnabled());
        assertTrue(settings.isSendCallbackEnabled());
        assertTrue(settings.isDummyCallEnabled());
        assertTrue(settings.isCallLogMonitorEnabled());
        toggle(102);
        assertFalse(settings.isShakeCloseEnabled());
    }

    @Test
    public void itemsOpenTheirScreens() {
        open();
        // Items 103, 104, 105, 400, 205 and 208 each start their own screen directly, with no
        // dialog in between.
        screen.findViewById(103).performClick();
        assertEquals(ChoosePasswordActivity.class.getName(), next().getComponent().getClassName());
        screen.findViewById(104).performClick();
        assertEquals(ChangeAuthEmailActivity.class.getName(), next().getComponent().getClassName());
        screen.findViewById(105).performClick();
        Intent guide = next();
        assertEquals(AppGuideActivity.class.getName(), guide.getComponent().getClassName());
        // The guide opened from settings closes on its OK button and starts nothing else.
        Activity help = Robolectric.buildActivity(AppGuideActivity.class, guide).setup().get();
        help.findViewById(R.id.btn_page_ok).performClick();
        assertTrue(help.isFinishing());
        assertNull(shadowOf(help).getNextStartedActivity());
        screen.findViewById(400).performClick();
        assertEquals(BackupActivity.class.getName(), next().getComponent().getClassName());
        screen.findViewById(205).performClick();
        assertEquals(ChooseAlertAudioActivity.class.getName(), next().getComponent().getClassName());
        screen.findViewById(208).performClick();
        assertEquals(ChangeNotificationIconActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void dummyAlertAddsAndRemovesItsSmsItems() {
        open();
        // Items 201 and 202 are absent until alert item 200 is toggled, so findViewById returns
        // null for them.
        assertNull(screen.findViewById(201));
        toggle(200);
        // Toggling 200 turns isAlertEnabled off and inserts 201 and 202 at positions 1 and 2 of
        // the SMS list.
        assertFalse(settings.isAlertEnabled());
        assertEquals(1, position(R.id.tlv_sms_setting, 201));
        assertEquals(2, position(R.id.tlv_sms_setting, 202));
        toggle(201);
        toggle(202);
        assertTrue(settings.isInsertDummySms());
        assertTrue(AppPrefs.isDeleteDummySms(ctx));
        // Toggling 200 back removes both rows.
        toggle(200);
        assertNull(screen.findViewById(201));
        assertNull(screen.findViewById(202));
    }

    /** Hide MMS needs an MMS APN: the tip leads to the APN screen, whose saved result turns hiding on. */
    @Test
    public void hideMmsGoesThroughTheApnScreen() {
        open();
        // With no MMS APN stored, toggling 203 leaves hiding off and shows a tip whose text sits
        // in a custom text_content view.
        toggle(203);
        assertFalse(settings.isHideMmsEnabled());
        AlertDialog tip = shownDialog();
        assertEquals(ctx.getString(R.string.dialog_content_set_mms_apn_tip),
                ((TextView) tip.findViewById(R.id.text_content)).getText().toString());
        press(tip, AlertDialog.BUTTON_POSITIVE);
        // The tip's positive button starts APNSettingActivity for a result.
        ShadowActivity.IntentForResult apn = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(APNSettingActivity.class.getName(), apn.intent.getComponent().getClassName());

        // Built from that intent, the APN screen stores the valid values and returns RESULT_OK.
        Activity apnScreen = Robolectric.buildActivity(APNSettingActivity.class, apn.intent).setup().get();
        ((TextView) apnScreen.findViewById(R.id.et_item_mmsc)).setText("http://mmsc.example.net/mms");
        ((TextView) apnScreen.findViewById(R.id.et_item_mms_proxy)).setText("10.0.0.172");
        ((TextView) apnScreen.findViewById(R.id.et_item_mms_proxy_port)).setText("80");
        apnScreen.findViewById(R.id.btn_title_right_button_txt).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(apnScreen).getResultCode());
        assertEquals("10.0.0.172", settings.getMmsProxy());

        // Once the result reaches the settings screen, hiding is on and item 206 sits directly
        // after 203.
        shadowOf(screen).receiveResult(apn.intent, Activity.RESULT_OK, null);
        controller.pause().stop().restart().start().resume();
        assertTrue(settings.isHideMmsEnabled());
        int at = position(R.id.tlv_sms_setting, 203);
        assertEquals(at + 1, position(R.id.tlv_sms_setting, 206));
        // Item 206 reopens the APN screen.
        screen.findViewById(206).performClick();
        assertEquals(APNSettingActivity.class.getName(), next().getComponent().getClassName());
        // Turning hiding off removes 206; turning it on again, with the APN now stored, needs no
        // tip and brings 206 back to the same spot.
        toggle(203);
        assertFalse(settings.isHideMmsEnabled());
        assertEquals(-1, position(R.id.tlv_sms_setting, 206));
        toggle(203);
        assertTrue(settings.isHideMmsEnabled());
        assertEquals(at + 1, position(R.id.tlv_sms_setting, 206));
    }

    /** Clearing the system call log removes the calls of private contacts only. */
    @Test
    public void clearSystemCallLogRemovesPrivateCalls() throws Exception {
        // The private contact's phone is stored without a country code.
        Contact c = new Contact("Pat", "Lee", null, null);
        c.addPhone(2, null, "5559876543", true);
        new ContactDataManager(ctx).insertContact(c);
        // The first number is the contact's number with a +1 prefix, and the second belongs to no
        // contact; the test expects matching to treat the first as the contact's.
        for (String number : new String[] {"+15559876543", "5550999"}) {
            ContentValues v = new ContentValues();
            v.put(CallLog.Calls.NUMBER, number);
            v.put(CallLog.Calls.DATE, 1000L);
            v.put(CallLog.Calls.TYPE, 1);
            ctx.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
        }
        open();
        // Item 302 asks for confirmation, then runs the clearing behind a progress dialog.
        screen.findViewById(302).performClick();
        press(shownDialog(), AlertDialog.BUTTON_POSITIVE);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Polls up to 1000 times, draining the looper and sleeping 5 ms each time, so about 5
        // seconds at most, because the dialog is dismissed asynchronously.
        for (int i = 0; i < 1000 && progress.isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertFalse(progress.isShowing());
        android.database.Cursor cur = ctx.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[] {CallLog.Calls.NUMBER}, null, null, null);
        // Only the number that belongs to no contact remains.
        assertEquals(1, cur.getCount());
        cur.moveToFirst();
        assertEquals("5550999", cur.getString(0));
        cur.close();
    }

    /** The "?" in front of an item shows its tip in a dialog titled by the item. */
    @Test
    public void tipIconShowsTheItemTip() {
        open();
        View row = screen.findViewById(102);
        // The tip icon is the first child of the row's first child view group.
        View tipIcon = ((android.view.ViewGroup) ((android.view.ViewGroup) row).getChildAt(0)).getChildAt(0);
        tipIcon.performClick();
        AlertDialog tip = shownDialog();
        assertEquals(ctx.getString(R.string.item_tip_comment_shake_close), message(tip));
        assertEquals(ctx.getString(R.string.item_text_shake_close), shadowOf(tip).getTitle().toString());
    }
}
