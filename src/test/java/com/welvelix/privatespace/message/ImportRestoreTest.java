/*
 * Exercises moving SMS between the phone's Telephony store and the private store of one contact's
 * conversation, plus the screen that lists phone conversations for adding as contacts. Tests write
 * phone messages through the content resolver and build Ann's private thread with annThread. They
 * open that thread with the ComposeTest helpers and choose a More-menu entry by its label through
 * pick. Results arrive after the click returns, so waitFor polls a condition while idling the main
 * looper. The outcome is checked in both stores, in toasts and in dialogs.
 */
package com.welvelix.privatespace.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Telephony;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvelix.privatespace.TestHost;
import com.welvelix.privatespace.contact.ContactEditActivity;
import com.welvelix.privatespace.contact.ConvImportActivity;
import com.welvelix.privatespacefree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Import a contact's SMS from the phone (originals deleted only when asked), restore them, the conversation-import screen. */
@RunWith(RobolectricTestRunner.class)
public class ImportRestoreTest {
    private Application app;
    private MessageManager store;

    @Before
    public void setUp() throws Exception {
        TestHost.install();
        app = RuntimeEnvironment.getApplication();
        store = MessageManager.getInstance(app);
        ComposeTest.setCompanionDefault(app);
    }

    /**
     * Writes a read message (read=1) straight into the phone inbox; the private store is not
     * touched.
     */
    private void phoneSms(String from, String body, long date) {
        ContentValues v = new ContentValues();
        v.put("address", from);
        v.put("body", body);
        v.put("date", date);
        v.put("read", 1);
        app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, v);
    }

    /**
     * Queries Sms.CONTENT_URI rather than the inbox, so it counts an exact address across every
     * box, including restored sent messages.
     */
    private int phoneCount(String address) {
        Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, "address = ?", new String[] {address}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Same polling shape as waitForRows, 200 rounds of idle plus a 20 ms sleep, but it never fails
     * by itself, so callers assert afterwards. The last idle runs main-thread work posted after
     * the condition first held, such as a toast or a list refresh.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens Ann's private conversation and picks an item of its More menu. */
    private MsgComposeActivity moreMenu(long thread, String item) throws Exception {
        MsgComposeActivity activity = ComposeTest.open(thread).get();
        // Waits for the single message annThread stored, so the menu acts on a loaded screen.
        ComposeTest.waitForMessages(activity, 1);
        return pick(activity, item);
    }

    /**
     * Clicks the More button, takes the latest PopupWindow and clicks every row whose text equals
     * the label. If no row matches, nothing is clicked and the activity comes back unchanged.
     * Labels come from string resources, so they match what the menu builds.
     */
    private MsgComposeActivity pick(MsgComposeActivity activity, String item) {
        activity.findViewById(R.id.more_action_btn).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView menu = (ListView) popup.getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(item)) {
                menu.performItemClick(null, i, i);
            }
        }
        return activity;
    }

    /**
     * Registers Ann as a contact and stores one sent "private one" in her thread. Every test
     * therefore starts with exactly 1 private message, and the counts below add to it.
     */
    private long annThread() {
        ReceiveSmsTest.addContact(app, "Ann", "5551234567");
        long thread = store.getOrCreateThreadId(Collections.singleton("5551234567"));
        com.welvelix.privatespace.message.model.MessageItem item =
                new com.welvelix.privatespace.message.model.MessageItem("5551234567", "private one");
        item.setThreadId(thread);
        item.setType(Telephony.Sms.MESSAGE_TYPE_SENT);
        item.setDate(System.currentTimeMillis());
        store.insertMessageItem(item);
        return thread;
    }

    private MsgComposeActivity importFromPhone(boolean deleteOriginals) throws Exception {
        final long thread = annThread();
        // Two phone messages from Ann and one from another number. Only Ann's two may be imported,
        // so her thread should end at 1 + 2 = 3 while the other number keeps its 1.
        phoneSms("5551234567", "old one", 1000);
        phoneSms("5551234567", "old two", 2000);
        phoneSms("5559999999", "someone else", 3000);
        MsgComposeActivity activity = moreMenu(thread, app.getString(R.string.conv_menu_import_sys_sms));
        // The confirm dialog holds the delete-originals checkbox; its state decides whether Ann's
        // phone copies end at 0 or stay at 2.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) confirm.findViewById(R.id.delete_sys_sms_checkBox)).setChecked(deleteOriginals);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The thread id is passed as a string argument, built by concatenating it onto "".
        waitFor(() -> store.querySms("thread_id = ?", new String[] {"" + thread}).size() == 3);
        assertEquals(3, store.querySms("thread_id = ?", new String[] {"" + thread}).size());
        // The open compose screen must show all 3 without being reopened.
        ComposeTest.waitForMessages(activity, 3);
        assertEquals(deleteOriginals ? 0 : 2, phoneCount("5551234567"));
        assertEquals(1, phoneCount("5559999999"));
        // The done toast reports how many were imported, 2 here, not the thread size of 3.
        assertEquals(app.getString(R.string.toast_text_import_sys_msg_done, 2), ShadowToast.getTextOfLatestToast());
        return activity;
    }

    @Test
    public void importKeepsOriginalsUnlessAsked() throws Exception {
        MsgComposeActivity activity = importFromPhone(false);
        // the same messages again: none is stored, so none is reported
        ShadowToast.reset();
        // The second run goes through the same menu and confirm button and then a progress dialog.
        // With no toast to wait for, the test waits for that dialog to close.
        pick(activity, app.getString(R.string.conv_menu_import_sys_sms));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        // The count starts from the reset above, so it covers only the second import. The thread
        // still holding 3 shows the two old messages were not added again.
        assertEquals(0, ShadowToast.shownToastCount());
        // The thread id is read back from the intent the compose screen was opened with.
        assertEquals(3, store.querySms("thread_id = ?", new String[] {"" + activity.getIntent()
                .getLongExtra("bundle_sms_thread_id", 0)}).size());
    }

    @Test
    public void importDeletesOriginalsWhenAsked() throws Exception {
        // The shared flow, with the box ticked, expects Ann's phone copies to drop to 0 while the
        // other number's message stays.
        importFromPhone(true);
    }

    @Test
    public void importWithNothingInPhoneSaysSo() throws Exception {
        // With no phone messages, the import entry shows a message dialog instead of the confirm
        // one, and the private thread keeps its single message.
        long thread = annThread();
        moreMenu(thread, app.getString(R.string.conv_menu_import_sys_sms));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_text_no_msg_to_import), shadowOf(dialog).getMessage().toString());
        assertEquals(1, store.querySms("thread_id = ?", new String[] {"" + thread}).size());
    }

    @Test
    public void restorePutsMessagesBackInPhone() throws Exception {
        long thread = annThread();
        // Restore needs no confirm here; the phone copy appears later, hence the wait.
        moreMenu(thread, app.getString(R.string.conv_menu_restore_sys_msg));
        waitFor(() -> phoneCount("5551234567") == 1);
        Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[] {"body", "type"},
                "address = ?", new String[] {"5551234567"}, null);
        // The phone copy keeps the body and the box type, so a sent message stays sent. The
        // private copy is not removed, so both stores hold 1.
        assertTrue(c.moveToFirst());
        assertEquals("private one", c.getString(0));
        assertEquals(Telephony.Sms.MESSAGE_TYPE_SENT, c.getInt(1));
        c.close();
        assertEquals(1, store.querySms("thread_id = ?", new String[] {"" + thread}).size());
    }

    @Test
    public void conversationImportScreenListsPhoneConversationsAndOpensEditor() throws Exception {
        // A phone message from a number that is not a contact. It should be listed with its body
        // as subject, "(1)" as count and the raw number as sender.
        phoneSms("5552223333", "phone hello", System.currentTimeMillis());
        ConvImportActivity activity = Robolectric.buildActivity(ConvImportActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.lv_convs);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("phone hello", ((TextView) row.findViewById(R.id.subject)).getText().toString());
        assertEquals("(1)", ((TextView) row.findViewById(R.id.msgs_count)).getText().toString());
        assertEquals("5552223333", ((TextView) row.findViewById(R.id.from)).getText().toString());
        // Tapping the row opens ContactEditActivity for a result, as an insert prefilled with that
        // number.
        list.performItemClick(row, 0, 0);
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ContactEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(Intent.ACTION_INSERT, edit.getAction());
        assertEquals("5552223333", edit.getStringExtra("PhoneNumber"));
        // Feeding back RESULT_OK makes the import screen finish with RESULT_OK as well.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, new Intent());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void conversationImportScreenSaysSoWhenPhoneHasNone() throws Exception {
        ConvImportActivity activity = Robolectric.buildActivity(ConvImportActivity.class).setup().get();
        // With nothing in the phone, the list's empty view must become visible. The wait is needed
        // because it is not visible right after setup.
        final android.view.View empty = activity.findViewById(R.id.list_empty_view);
        waitFor(() -> empty.getVisibility() == android.view.View.VISIBLE);
        assertEquals(android.view.View.VISIBLE, empty.getVisibility());
    }
}
