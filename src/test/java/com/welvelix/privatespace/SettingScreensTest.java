/*
 * Drives the four screens reached from the Settings tab under Robolectric. Each test builds the
 * activity, clicks list rows or the title-bar save button, and answers dialogs through the helpers
 * shared from SettingsTest. It then checks what AppSettings, the package manager or the started
 * intents hold. Launcher aliases are addressed as ALIAS followed by a number, and their enabled
 * state is read back from PackageManager rather than from the app's own record.
 */
package com.welvelix.privatespace;

import static com.welvelix.privatespace.SettingsTest.message;
import static com.welvelix.privatespace.SettingsTest.press;
import static com.welvelix.privatespace.SettingsTest.shownDialog;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelix.common.ui.thinklist.ThinkList;
import com.welvelix.common.ui.thinklist.ThinkListElement;
import com.welvelix.privatespace.message.MessageManager;
import com.welvelix.privatespace.setting.APNSettingActivity;
import com.welvelix.privatespace.setting.ChangeAppNameActivity;
import com.welvelix.privatespace.setting.ChangeNotificationIconActivity;
import com.welvelix.privatespace.setting.ChooseAlertAudioActivity;
import com.welvelix.privatespacefree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The screens the Settings tab opens: app name, APN, alert sound, notification icon. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

    /**
     * Prefix of the launcher alias component names; state() appends the alias number, so state(2)
     * reads the component named ALIAS + 2.
     */
    private static final String ALIAS = "com.welvelix.privatespace.LauncherAlias";

    private Context ctx;
    private AppSettings settings;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Assertions read what the screens saved through this instance, without rebuilding
        // anything after a save.
        settings = AppSettings.getInstance(ctx);
    }

    /**
     * Looks the ThinkList up by id and asks its adapter for the element at that position; tests
     * then click the element or look for a check mark inside it.
     */
    private static ThinkListElement row(Activity a, int listId, int position) {
        return ((ThinkList) a.findViewById(listId)).getAdapter().getItem(position);
    }

    /**
     * Clicks the title bar's right-hand text button, which the app name, APN and notification icon
     * screens all treat as save.
     */
    private static void save(Activity a) {
        a.findViewById(R.id.btn_title_right_button_txt).performClick();
    }

    /**
     * Reads the package manager's enabled setting for ALIAS plus the given number; for example,
     * state(3) looks up ALIAS + 3.
     */
    private int state(int alias) {
        return ctx.getPackageManager().getComponentEnabledSetting(new ComponentName(ctx, ALIAS + alias));
    }

    /** A chosen name enables its launcher alias and disables the others; pro-only names stay unchoosable. */
    @Test
    public void appNameSwitchesTheLauncherAlias() {
        Activity a = Robolectric.buildActivity(ChangeAppNameActivity.class).setup().get();
        // Row 3 is a pro-only name: clicking it raises the upgrade dialog and leaves the row
        // unchecked.
        row(a, R.id.tlv_choose_app_name, 3).performClick();
        AlertDialog upgrade = shownDialog();
        assertEquals(ctx.getString(R.string.upgrade_tip), message(upgrade));
        assertNotEquals(View.VISIBLE, row(a, R.id.tlv_choose_app_name, 3).findViewById(R.id.th_iv_checked).getVisibility());
        // Accepting the upgrade dialog starts an activity whose data is a store details URI for
        // the app's package.
        press(upgrade, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.welvelix.privatespace",
                shadowOf(a).getNextStartedActivity().getDataString());
        // Choosing row 1 moves the single check mark, so row 0 loses its mark.
        row(a, R.id.tlv_choose_app_name, 1).performClick();
        assertEquals(View.VISIBLE, row(a, R.id.tlv_choose_app_name, 1).findViewById(R.id.th_iv_checked).getVisibility());
        assertNotEquals(View.VISIBLE, row(a, R.id.tlv_choose_app_name, 0).findViewById(R.id.th_iv_checked).getVisibility());
        save(a);
        String label = ctx.getString(R.string.app_name_alias_calculator);
        // Save first asks for confirmation with a message naming the chosen label; nothing is
        // applied until the positive button is pressed.
        AlertDialog confirm = shownDialog();
        assertTrue(message(confirm).contains(label));
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.toast_apply_appname_change, label), ShadowToast.getTextOfLatestToast());
        // Row 1 maps to alias 2, so an alias number is its row plus one.
        assertEquals(ALIAS + 2, settings.getAppNameComponent());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(2));
        // Every alias but 2 ends disabled, which leaves exactly one launcher entry enabled.
        for (int other : new int[] {1, 3, 4, 5}) {
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(other));
        }
        // The screen reports RESULT_OK and finishes, handing control back to whatever started it.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    /**
     * While the icon is hidden, saving a name only records the alias: the alias stays disabled
     * until the icon is shown again, and then the recorded alias is the one that gets enabled, not
     * alias 1.
     */
    @Test
    public void appNameWhileHiddenOnlyRecordsTheChoice() {
        settings.setHideAppIcon(true);
        Activity a = Robolectric.buildActivity(ChangeAppNameActivity.class).setup().get();
        // Row 2 maps to alias 3 by the same row-plus-one rule.
        row(a, R.id.tlv_choose_app_name, 2).performClick();
        save(a);
        press(shownDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(ALIAS + 3, settings.getAppNameComponent());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(3));
        // Unhiding enables the recorded alias 3 and leaves alias 1 disabled.
        settings.setHideAppIcon(false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(3));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(1));
    }

    /**
     * Builds a fresh APN screen, fills in MMSC, proxy and port, and presses save; it returns the
     * activity so callers can check whether it finished.
     */
    private Activity apn(String mmsc, String proxy, String port) {
        Activity a = Robolectric.buildActivity(APNSettingActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.et_item_mmsc)).setText(mmsc);
        ((TextView) a.findViewById(R.id.et_item_mms_proxy)).setText(proxy);
        ((TextView) a.findViewById(R.id.et_item_mms_proxy_port)).setText(port);
        save(a);
        return a;
    }

    /** Save refuses a bad MMSC (offering the APN help) or port; a valid MMSC without proxy asks first and saves on force. */
    @Test
    public void apnValidation() {
        // An MMSC that is not a URL is refused with an error dialog, and the screen stays open.
        Activity a = apn("not a url", "10.0.0.172", "80");
        AlertDialog error = shownDialog();
        assertEquals(ctx.getString(R.string.dialog_content_mmsc_format_error), message(error));
        assertFalse(a.isFinishing());
        // The error dialog's negative button opens the APN help dialog, and that dialog's own
        // negative button opens the system APN settings.
        press(error, AlertDialog.BUTTON_NEGATIVE);
        AlertDialog help = shownDialog();
        assertNotNull(help.findViewById(R.id.text_tip_set_mms_apn));
        press(help, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_APN_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // A port of 70000 lies outside the TCP port range, so save shows the port error and no MMS
        // APN is recorded.
        a = apn("http://mms.example.net", "10.0.0.172", "70000");
        assertEquals(ctx.getString(R.string.dialog_content_mms_proxy_port_format_error), message(shownDialog()));
        assertFalse(settings.isMmsApnSet());

        // With an MMSC but no proxy or port, save asks before storing; here the negative button is
        // the one that goes ahead and saves.
        a = apn("http://mms.example.net", "", "");
        AlertDialog confirm = shownDialog();
        assertFalse(a.isFinishing());
        press(confirm, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        assertEquals("http://mms.example.net", settings.getMmsc());
        // An empty port field is stored as 0.
        assertEquals(0, settings.getMmsProxyPort());
        assertTrue(settings.isMmsApnConfigured());
        // A newly built APN screen loads the stored MMSC back into its field.
        TextView mmsc = Robolectric.buildActivity(APNSettingActivity.class).setup().get().findViewById(R.id.et_item_mmsc);
        assertEquals("http://mms.example.net", mmsc.getText().toString());
    }

    /**
     * The switch sits in the row's ll_toggle child, so flip clicks that child rather than the row
     * itself.
     */
    private static void flip(ThinkListElement toggle) {
        toggle.findViewById(R.id.ll_toggle).performClick();
    }

    /** Following the system (the default) locks the other choices; off, vibrate and mute are stored and used by the alert; a pick is stored. */
    @Test
    public void alertSoundChoices() {
        ActivityController<ChooseAlertAudioActivity> c = Robolectric.buildActivity(ChooseAlertAudioActivity.class).setup();
        Activity a = c.get();
        // Following the system is the default, and while it is on, the overlay panel covers the
        // other choices.
        assertEquals(View.VISIBLE, a.findViewById(R.id.overlay_panel).getVisibility());
        // While the overlay is up, flipping mute (row 1) has no effect, so mute stays false.
        flip(row(a, R.id.tlv_alert_audio_mute, 1));
        assertFalse(settings.isAlertAudioMuted());
        // Turning follow-system off hides the overlay and unlocks the other rows.
        flip(row(a, R.id.tlv_alert_follow_sys, 0));
        assertFalse(AppPrefs.isAlertFollowSystem(ctx));
        assertEquals(View.GONE, a.findViewById(R.id.overlay_panel).getVisibility());
        // Row 0 of the mute list turns on vibration; after that, the default notification vibrates
        // for 300 ms.
        flip(row(a, R.id.tlv_alert_audio_mute, 0));
        assertTrue(settings.isVibrationAlertEnabled());
        MessageManager.getInstance(ctx).showDefaultNotification(ctx);
        assertEquals(300, shadowOf((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // Muting hides the audio chooser panel; the second flip unmutes so the chooser row can be
        // clicked below.
        flip(row(a, R.id.tlv_alert_audio_mute, 1));
        assertTrue(settings.isAlertAudioMuted());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.choose_alert_audio_panel).getVisibility());
        flip(row(a, R.id.tlv_alert_audio_mute, 1));

        ((ViewGroup) row(a, R.id.tlv_choose_alert_audio, 1)).getChildAt(0).performClick();
        // Clicking the first child of chooser row 1 starts the system ringtone picker for
        // notification sounds, and expects a result back.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, pick.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
        Uri sound = Settings.System.DEFAULT_NOTIFICATION_URI;
        // Registers a 1000 ms media entry for the URI with ShadowMediaPlayer, which otherwise has
        // no data for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        assertEquals(sound.toString(), settings.getAlertAudioUri());
        // A result that carries no picked-URI extra leaves the stored URI empty.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent());
        assertEquals("", settings.getAlertAudioUri());
    }

    /** The chosen icon is checked, saved and shown on the new-message notification. */
    @Test
    public void notificationIconChoiceIsSaved() {
        // Reads the current type so the test always picks the other of types 0 and 1, whatever
        // earlier tests left behind.
        int before = settings.getNotificationIconType();
        Activity a = Robolectric.buildActivity(ChangeNotificationIconActivity.class).setup().get();
        int other = before == 0 ? 1 : 0;
        row(a, R.id.tlv_choose_notif_icon_type, other).performClick();
        // The chosen row shows its iv_operation mark, and the previous choice hides it.
        assertEquals(View.VISIBLE, row(a, R.id.tlv_choose_notif_icon_type, other).findViewById(R.id.iv_operation).getVisibility());
        assertEquals(View.INVISIBLE, row(a, R.id.tlv_choose_notif_icon_type, before).findViewById(R.id.iv_operation).getVisibility());
        save(a);
        assertEquals(other, settings.getNotificationIconType());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The notification's small icon must be the icon of item "other" in
        // getNotificationIconItems, which shows that the stored type controls the icon.
        MessageManager.getInstance(ctx).showDefaultNotification(ctx);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(MessageManager.getNotificationIconItems(ctx).get(other).icon,
                shadowOf(nm).getAllNotifications().get(0).getSmallIcon().getResId());
    }
}
