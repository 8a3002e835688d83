/*
 * Drives the private call-log tab and the monitor that moves calls out of the phone's own log.
 * setUp stores a private contact whose number the later lookups and the monitor match, and makes
 * AsyncTasks run inline. openTab attaches the tab to a PrivateSpaceActivity as its child and sets
 * the host and list fields, which the helpers row, tap, menu and idle need, so they work only
 * after openTab. idle runs the main looper and lays the ListView out so that its child rows exist
 * and can be found by the number tagged on each call button.
 */
package com.welvelix.privatespace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvelix.privatespace.calllog.CallLogHelper;
import com.welvelix.privatespace.calllog.model.CallLogRecord;
import com.welvelix.privatespace.contact.ContactDataManager;
import com.welvelix.privatespace.contact.ContactDetailActivity;
import com.welvelix.privatespace.contact.ContactEditActivity;
import com.welvelix.privatespace.contact.model.Contact;
import com.welvelix.privatespace.message.MsgComposeActivity;
import com.welvelix.privatespace.service.BackupMonitor;
import com.welvelix.privatespace.service.CoreService;
import com.welvelix.privatespacefree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** The call-log tab (RecentCallsListActivity) and the call-log monitor run by CoreService. */
@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

    private Application app;
    private CallLogHelper store;
    private PrivateSpaceActivity host;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestHost.install();
        app = RuntimeEnvironment.getApplication();
        store = new CallLogHelper(app);
        // Every AsyncTask the screens start now runs at once on the thread that executes it, so
        // list loads finish within idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Contact alice = new Contact("Alice", null, null, null);
        // This number, in this or its international form, is what the name lookup and the monitor
        // later match against the private contact.
        alice.addPhone(2, null, "5551234", true);
        new ContactDataManager(app).insertContact(alice);
    }

    /**
     * Adds a row to the private log dated minutesAgo before now and returns what addCall returns.
     * Only type 3 rows are marked new, which the missed tab and hasNewCalls read; for example
     * call(n, null, 3, 1) adds a new row one minute old. 60000L keeps the product a long.
     */
    private long call(String number, String name, int type, int minutesAgo) {
        CallLogRecord r = new CallLogRecord();
        r.number = number;
        r.name = name;
        r.type = type;
        r.isNew = type == 3;
        r.date = System.currentTimeMillis() - minutesAgo * 60000L;
        return store.addCall(r);
    }

    /** Starts the tab as the tab host does: a child of PrivateSpaceActivity. */
    private RecentCallsListActivity openTab() {
        host = Robolectric.buildActivity(PrivateSpaceActivity.class).setup().get();
        ActivityController<RecentCallsListActivity> c = Robolectric.buildActivity(RecentCallsListActivity.class);
        // The parent is set before setup so the tab already sees its host during creation.
        shadowOf(c.get()).setParent(host);
        RecentCallsListActivity tab = c.setup().get();
        list = tab.findViewById(R.id.callloglistview);
        idle();
        return tab;
    }

    /**
     * ListView makes its child views only during layout, so without measure and layout
     * getChildCount stays 0 and row() finds nothing; 480x800 exactly fixes the size.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /**
     * Unlike BackupTest's version, each round also idles and lays out again, so results posted to
     * the main thread show up as rows.
     */
    private void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            LockSupport.parkNanos(10_000_000L);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Only rows laid out within the 800 px height are searched; the call button's tag holds the
     * row's number.
     */
    private View row(String number) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (number.equals(v.findViewById(R.id.btn_call).getTag())) {
                return v;
            }
        }
        throw new AssertionError("no row " + number);
    }

    private void tap(String number) {
        View v = row(number);
        // The position comes from the view itself; the row id passed is 0.
        list.performItemClick(v, list.getPositionForView(v), 0);
        idle();
    }

    /** Long-presses the row and picks the menu item with the given label. */
    private void menu(String number, String label) {
        View v = row(number);
        // Calls the long-click listener directly; it must report the press consumed, and the
        // dialog it shows is the latest AlertDialog, whose items are matched by label.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, v, list.getPositionForView(v), 0));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++) {
            if (label.equals(items[i].toString())) {
                shadowOf(d).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    private int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void listsAllAndMissedCalls() {
        // Dated 1, 2 and 3 minutes ago; the asserts below show the newest row first and a row with
        // no name showing its number.
        call("5551234", "Alice", 3, 1);
        call("5550000", null, 1, 2);
        call("5551234", "Alice", 2, 3);
        RecentCallsListActivity tab = openTab();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Alice", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("5550000", ((TextView) list.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());
        // The missed tab shows only the one type 3 row.
        tab.findViewById(R.id.rl_tab_missing).performClick();
        idle();
        assertEquals(1, list.getAdapter().getCount());
        // Switching tabs leaves the new flag set; only pausing the tab clears it.
        assertTrue(store.hasNewCalls());
        tab.findViewById(R.id.rl_tab_all).performClick();
        idle();
        assertEquals(3, list.getAdapter().getCount());
        // leaving the tab marks the missed calls seen
        tab.onPause();
        assertFalse(store.hasNewCalls());
    }

    @Test
    public void tapOrCallButtonDialsTheRowsNumber() {
        call("5550000", null, 1, 2);
        call("5551234", "Alice", 2, 1);
        RecentCallsListActivity tab = openTab();
        // Outside delete mode a tap dials the row's number with ACTION_CALL.
        tap("5550000");
        Intent dial = shadowOf(tab).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:5550000", dial.getDataString());
        row("5551234").findViewById(R.id.btn_call).performClick();
        assertEquals("tel:5551234", shadowOf(tab).getNextStartedActivity().getDataString());
    }

    @Test
    public void longPressMenuCallsMessagesAndViewsOrAddsTheContact() {
        // Both rows start with no name; the second number belongs to the private contact.
        call("5550000", null, 1, 2);
        call("5551234", null, 2, 1);
        RecentCallsListActivity tab = openTab();
        menu("5550000", tab.getString(R.string.call_menu_call, "5550000"));
        assertEquals("tel:5550000", shadowOf(tab).getNextStartedActivity().getDataString());
        menu("5550000", tab.getString(R.string.call_menu_send_message));
        Intent msg = shadowOf(tab).getNextStartedActivity();
        assertEquals(MsgComposeActivity.class.getName(), msg.getComponent().getClassName());
        assertEquals("5550000", msg.getStringExtra("bundle_contact_phone_number"));
        // adding a contact lies behind the licence
        menu("5550000", tab.getString(R.string.call_menu_add_to_contacts));
        // Without the licence the item starts nothing.
        assertNull(shadowOf(tab).getNextStartedActivity());
        AppPrefs.prefs(app).edit().putBoolean(LicenseChecker.KEY_LICENSED, true).commit();
        menu("5550000", tab.getString(R.string.call_menu_add_to_contacts));
        Intent add = shadowOf(tab).getNextStartedActivity();
        assertEquals(ContactEditActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals("5550000", add.getStringExtra("PhoneNumber"));
        // the worker finds Alice among the private contacts, then her row offers "view contact"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> "Alice".equals(((TextView) row("5551234").findViewById(R.id.tv_name)).getText().toString()));
        Cursor stored = store.queryAllCalls();
        stored.moveToFirst();
        // The first stored row is the newest call, and the found name was also written into it.
        assertEquals("Alice", stored.getString(stored.getColumnIndex("name")));
        stored.close();
        menu("5551234", tab.getString(R.string.call_menu_view_contact));
        Intent view = shadowOf(tab).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), view.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the comparison.
        assertEquals(new ContactDataManager(app).findContactStrict("5551234").getId(), view.getLongExtra("ContactId", -1));
    }

    @Test
    public void deletesOneSeveralAndAll() {
        // Five unknown callers dated 1 to 5 minutes ago, so the fifth is the oldest and the last
        // row.
        call("5550001", null, 1, 1);
        call("5550002", null, 1, 2);
        call("5550003", null, 1, 3);
        call("5550004", null, 1, 4);
        call("5550005", null, 1, 5);
        RecentCallsListActivity tab = openTab();
        // The menu's remove deletes that one row, leaving 4.
        menu("5550005", tab.getString(R.string.call_menu_remove));
        assertEquals(4, count(store.queryAllCalls()));
        // delete mode: pick two rows and delete them
        tab.findViewById(R.id.btn_title_right_button).performClick();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.ll_delete_panel).getVisibility());
        assertEquals(View.GONE, host.getTabWidget().getVisibility());
        // In delete mode a tap toggles the row's selection instead of dialling; the first and
        // third rows are picked.
        tap("5550001");
        tap("5550003");
        tab.findViewById(R.id.btn_delete).performClick();
        idle();
        assertEquals(2, list.getAdapter().getCount());
        Cursor left = store.queryAllCalls();
        List<String> numbers = new ArrayList<>();
        while (left.moveToNext()) {
            numbers.add(left.getString(left.getColumnIndex("number")));
        }
        left.close();
        // The two rows left keep newest-first order.
        assertEquals(List.of("5550002", "5550004"), numbers);
        // Back leaves delete mode
        tab.onBackPressed();
        assertEquals(View.GONE, tab.findViewById(R.id.ll_delete_panel).getVisibility());
        tab.findViewById(R.id.btn_title_right_button).performClick();
        // select all, delete: the log is empty and delete mode ends
        tab.findViewById(R.id.btn_select_all_toggle).performClick();
        tab.findViewById(R.id.btn_delete).performClick();
        idle();
        assertEquals(0, count(store.queryAllCalls()));
        assertEquals(View.GONE, tab.findViewById(R.id.ll_delete_panel).getVisibility());
        assertEquals(View.VISIBLE, host.getTabWidget().getVisibility());
    }

    /**
     * Writes a row into the system call log provider as the phone would, marked new with zero
     * duration.
     */
    private void phoneCall(String number, int type) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.DATE, System.currentTimeMillis());
        v.put(CallLog.Calls.TYPE, type);
        v.put(CallLog.Calls.NEW, 1);
        v.put(CallLog.Calls.DURATION, 0);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
    }

    /**
     * Numbers in the order the provider returns them.
     */
    private List<String> phoneLog() {
        List<String> numbers = new ArrayList<>();
        Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        while (c.moveToNext()) {
            numbers.add(c.getString(c.getColumnIndex(CallLog.Calls.NUMBER)));
        }
        c.close();
        return numbers;
    }

    @Test
    public void monitorMovesPrivateCallsWhileOnAndStarted() {
        List<String> broadcasts = new ArrayList<>();
        // Collects the action of every call-log-changed broadcast sent during the test.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("welvelix.intent.action.CALL_LOG_CHANGED"));
        // The tab is open so its list can be checked after the broadcast.
        openTab();
        // Creating CoreService also starts BackupMonitor.
        ServiceController<CoreService> service = Robolectric.buildService(CoreService.class).create();
        assertTrue(BackupMonitor.getInstance(app).isRunning());
        // the setting is off: nothing moves
        phoneCall("555-1234", CallLog.Calls.MISSED_TYPE);
        // With the setting off, the call stays in the phone's log.
        assertEquals(1, phoneLog().size());
        AppSettings.getInstance(app).setCallLogMonitor(true);
        // Once the setting is on, this insert leads the monitor to move the earlier call, whose
        // dashed number matches the private contact, while the unknown caller stays.
        phoneCall("5559999", CallLog.Calls.INCOMING_TYPE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("5559999"), phoneLog());
        Cursor c = store.queryMissedCalls();
        assertTrue(c.moveToFirst());
        // The number is stored as written, with the contact's name, and the missed call is flagged
        // new.
        assertEquals("555-1234", c.getString(c.getColumnIndex("number")));
        assertEquals("Alice", c.getString(c.getColumnIndex("name")));
        assertEquals(1, c.getInt(c.getColumnIndex("new")));
        c.close();
        // A single broadcast is sent for the move.
        assertEquals(List.of(CallLogHelper.ACTION_CALL_LOG_CHANGED), broadcasts);
        idle();
        // After idling, the open tab lists the moved call.
        assertEquals(1, list.getAdapter().getCount());
        // the phone's blocked type (6) is the private log's 4; the number matches in its international form
        phoneCall("+15555551234", CallLog.Calls.BLOCKED_TYPE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("5559999"), phoneLog());
        c = store.queryAllCalls();
        // The empty loop only advances the cursor, which stays on the matching row.
        while (c.moveToNext() && !"+15555551234".equals(c.getString(c.getColumnIndex("number")))) { }
        assertEquals(4, c.getInt(c.getColumnIndex("type")));
        c.close();
        // the service stopped, the monitor is off
        service.destroy();
        assertFalse(BackupMonitor.getInstance(app).isRunning());
        phoneCall("5551234", CallLog.Calls.OUTGOING_TYPE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, phoneLog().size());
        assertEquals(2, count(store.queryAllCalls()));
    }
}
