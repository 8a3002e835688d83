/*
 * Exercises backup and restore against the test host that setUp installs. BackupHelper keeps the
 * last backup time, and BackupActivity or BackupMonitor lead to BackupService writing a backup. A
 * first run on an emptied install restores the file only after the PIN stored in it is entered.
 * Each test drains the shadow application's queue of started services with getNextStartedService,
 * so every assertion sees the next service started. ReportService delivers to the test server,
 * whose report list keeps growing from test to test.
 */
package com.welvelix.privatespace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.welvelix.common.CommonUtils;
import com.welvelix.privatespace.calllog.CallLogHelper;
import com.welvelix.privatespace.calllog.model.CallLogRecord;
import com.welvelix.privatespace.service.BackupMonitor;
import com.welvelix.privatespace.service.BackupService;
import com.welvelix.privatespace.service.ReportService;
import com.welvelix.privatespace.setting.BackupActivity;
import com.welvelix.privatespace.setting.PasswordManager;
import com.welvelix.privatespacefree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** Backup (screen, service, monitor), restore on a first run with the backup's PIN, and ReportService. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private Application app;
    private CallLogHelper calls;

    @Before
    public void setUp() throws Exception {
        // Installed before any helper is built, because later tests read TestHost.server() for
        // reports.
        TestHost.install();
        app = RuntimeEnvironment.getApplication();
        calls = new CallLogHelper(app);
    }

    /**
     * Closes the cursor after counting so that repeated counts leave no open cursors.
     */
    private int callCount() {
        Cursor c = calls.queryAllCalls();
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Polls up to 1000 times with 10 ms parks, about ten seconds, for work done on another thread;
     * the final assert fails the test if the condition never held. It does not run the main
     * looper, so it only waits on state set off the main thread.
     */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            LockSupport.parkNanos(10_000_000L);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void backupScreenWritesAndShowsTheFirstBackup() {
        BackupHelper backup = new BackupHelper(app);
        // A fresh store has no backup on record, so the time reads 0.
        assertEquals(0, backup.getLastBackupTime());
        // setup runs create, start and resume; opening the screen with no backup on record writes
        // one and starts BackupService.
        BackupActivity screen = Robolectric.buildActivity(BackupActivity.class).setup().get();
        long time = backup.getLastBackupTime();
        assertNotEquals(0, time);
        assertEquals(CommonUtils.formatDateTime(time),
                ((TextView) screen.findViewById(R.id.text_item_last_backup_time)).getText().toString());
        // getNextStartedService removes the intent from the queue, so the null check further down
        // sees only what the second screen starts.
        assertEquals(BackupService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        screen.findViewById(R.id.btn_restore_new_phone_help).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // with a backup on record the screen only shows its time
        Robolectric.buildActivity(BackupActivity.class).setup();
        // The second screen finds a backup and leaves its time unchanged, so no new backup was
        // written.
        assertEquals(time, backup.getLastBackupTime());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void firstRunRestoresTheBackupWithItsPinOnly() {
        // The PIN hash is stored before the backup so the file carries it for the restore check.
        AppPrefs.savePasswordHash(app, PasswordManager.hashPassword("2468"));
        CallLogRecord r = new CallLogRecord();
        r.number = "5551234";
        r.type = 1;
        calls.addCall(r);
        AppSettings.getInstance(app).setCallLogMonitor(true);
        // The licence flag is in the prefs when the backup is written, so the last assert shows
        // the restore leaves it out.
        AppPrefs.prefs(app).edit().putBoolean(LicenseChecker.KEY_LICENSED, true).commit();
        assertTrue(new BackupHelper(app).performBackup());
        // a new phone: no calls, no settings, no PIN
        calls.deleteCallLogs(new long[]{1});
        // Clearing the prefs removes both the PIN hash and the licence flag.
        AppPrefs.prefs(app).edit().clear().commit();
        AppSettings.getInstance(app).setCallLogMonitor(false);

        // With no PIN on record but a backup present, the guide asks for the backup's PIN by
        // starting RestorePinActivity for a result.
        ActivityController<AppGuideActivity> guide = Robolectric.buildActivity(AppGuideActivity.class).setup();
        Intent ask = shadowOf(guide.get()).getNextStartedActivity();
        assertEquals(RestorePinActivity.class.getName(), ask.getComponent().getClassName());
        RestorePinActivity pin = Robolectric.buildActivity(RestorePinActivity.class, ask).setup().get();
        TextView entry = pin.findViewById(R.id.password_entry);
        entry.setText("1357");
        pin.findViewById(R.id.next_button).performClick();
        // A PIN that differs from the backup's keeps the screen open and shows the error header.
        assertFalse(pin.isFinishing());
        assertEquals(pin.getString(R.string.prompt_confirm_lock_pattern_error),
                ((TextView) pin.findViewById(R.id.headerText)).getText().toString());
        // cancelled: nothing comes back
        shadowOf(guide.get()).receiveResult(ask, Activity.RESULT_CANCELED, null);
        // A cancelled result reaches the guide and restores nothing: the call log stays empty.
        assertEquals(0, callCount());
        entry.setText("2468");
        pin.findViewById(R.id.next_button).performClick();
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        // The shadow does not route results between activities, so the OK result is handed to the
        // guide by hand; the guide then restores and opens the main screen.
        shadowOf(guide.get()).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals(PrivateSpaceActivity.class.getName(),
                shadowOf(guide.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, callCount());
        // The restored settings turn the call-log monitor back on, which was switched off above.
        assertTrue(AppSettings.getInstance(app).isCallLogMonitorEnabled());
        assertTrue(new PasswordManager(app).savePassword("2468", DevicePolicyManager.PASSWORD_QUALITY_NUMERIC));
        assertFalse(LicenseChecker.isLicensed(app)); // the licence never comes from a backup file
    }

    @Test
    public void monitorStartsTheServiceThatBacksUp() throws Exception {
        BackupMonitor monitor = BackupMonitor.getInstance(app);
        monitor.stopMonitor(); // a CoreService of an earlier test may have left it running
        monitor.startMonitor();
        assertTrue(monitor.isRunning());
        // peek leaves the intent in the queue so getNextStartedService can take it after the
        // monitor stops.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        monitor.stopMonitor();
        assertFalse(monitor.isRunning());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackupService.class.getName(), started.getComponent().getClassName());
        // Started services are not run by the shadow, so the service is built from the captured
        // intent and sent one start command (flags 0, start id 1).
        Robolectric.buildService(BackupService.class, started).create().startCommand(0, 1);
        BackupHelper backup = new BackupHelper(app);
        // The backup finishes off the main thread, so the time is polled until it is set.
        waitFor(() -> backup.getLastBackupTime() > 0);
    }

    @Test
    public void reportServiceSendsTheReport() throws Exception {
        // Reports from earlier tests remain, so this test's report is the one at index before.
        int before = TestHost.server().getReports().size();
        ReportService.startReport(app, "it crashed", "Bob");
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        Robolectric.buildService(ReportService.class, started).create().startCommand(0, 1);
        waitFor(() -> TestHost.server().getReports().size() > before);
        // The fields arrive as a map of form names to values.
        Map<String, String> report = TestHost.server().getReports().get(before);
        assertEquals("it crashed", report.get("content"));
        assertEquals("Bob", report.get("user_name"));
        assertEquals("PrivateSpace_Free", report.get("project"));
    }
}
