/*
 * Drives the conversation-list screen under Robolectric against the app's message store. Each test
 * seeds threads straight into MessageManager, starts ConversationsListActivity, and polls until
 * the list adapter holds the expected row count. It then checks the row views, the intents
 * started, the long-press dialogs or the store itself. The list may fill after setup returns,
 * which is why waitForRows idles the main looper in a loop. longPressAndPick chains the long-press
 * menu to whatever the chosen item shows next.
 */
package com.welvelix.privatespace.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvelix.privatespace.AppPrefs;
import com.welvelix.privatespace.ConversationsListActivity;
import com.welvelix.privatespace.LicenseChecker;
import com.welvelix.privatespace.TestHost;
import com.welvelix.privatespace.contact.ContactEditActivity;
import com.welvelix.privatespace.message.model.MessageItem;
import com.welvelix.privatespacefree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

/** The conversation list: rows, open, new message, a received SMS appears, delete, add the sender as a contact. */
@RunWith(RobolectricTestRunner.class)
public class ConversationsListTest {
    private Application app;
    private MessageManager store;

    @Before
    public void setUp() throws Exception {
        // Runs first, so the store singleton below is fetched only after it.
        TestHost.install();
        app = RuntimeEnvironment.getApplication();
        // The same instance the tests later read back from, for example getConversation after a
        // delete.
        store = MessageManager.getInstance(app);
    }

    /**
     * Finds or creates the thread for a one-address set and inserts a single message into it. The
     * message gets the given box type, read flag and date. Returns the thread id so a test can
     * match it against intent extras or store lookups.
     */
    private long seed(String address, String body, int type, boolean read, long date) {
        long thread = store.getOrCreateThreadId(Collections.singleton(address));
        MessageItem item = new MessageItem(address, body);
        item.setThreadId(thread);
        item.setType(type);
        item.setRead(read);
        item.setDate(date);
        store.insertMessageItem(item);
        return thread;
    }

    /**
     * Polls up to 200 rounds, idling the main looper and sleeping 20 ms in each, about 4 s at
     * most. The final assert fails the test if the count never matches. It checks for equality, so
     * waiting for 0 also proves the list starts empty.
     */
    private ListView waitForRows(ConversationsListActivity activity, int count) throws Exception {
        ListView list = activity.findViewById(R.id.lv_convs);
        for (int i = 0; i < 200 && list.getAdapter().getCount() != count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(count, list.getAdapter().getCount());
        return list;
    }

    private ConversationsListActivity start() {
        // setup() creates, starts, resumes and shows the activity, so the list and the title
        // button exist with their listeners before a test uses them.
        return Robolectric.buildActivity(ConversationsListActivity.class).setup().get();
    }

    /**
     * Calls the long-click listener directly, with a null view and the position passed as both
     * position and id. It takes the menu as the latest AlertDialog and clicks an item by index.
     * The idle lets the click's follow-up, a confirm dialog or a started activity, appear before
     * the caller checks. In these tests item 0 deletes and item 1 adds the sender as a contact.
     */
    private void longPressAndPick(ListView list, int position, int item) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsConversationsAndOpensOne() throws Exception {
        // Ann is a contact, so her row must show her name, while the unknown sender's row shows
        // the raw number.
        ReceiveSmsTest.addContact(app, "Ann", "5551234567");
        // Unread inbox message with date 2000. The other thread's date is 1000, and Ann is
        // expected at position 0, so newer threads come first.
        long annThread = seed("5551234567", "see you", Telephony.Sms.MESSAGE_TYPE_INBOX, false, 2000);
        seed("5550001111", "sent text", Telephony.Sms.MESSAGE_TYPE_SENT, true, 1000);
        ConversationsListActivity activity = start();
        ListView list = waitForRows(activity, 2);
        View ann = list.getAdapter().getView(0, null, list);
        assertEquals("Ann", ((TextView) ann.findViewById(R.id.from)).getText().toString());
        assertEquals("see you", ((TextView) ann.findViewById(R.id.subject)).getText().toString());
        // One message in the thread gives "(1)". noreadtip is VISIBLE for the unread thread and
        // INVISIBLE, not GONE, for the read one.
        assertEquals("(1)", ((TextView) ann.findViewById(R.id.msgs_count)).getText().toString());
        assertEquals(View.VISIBLE, ann.findViewById(R.id.noreadtip).getVisibility());
        View other = list.getAdapter().getView(1, null, list);
        assertEquals("5550001111", ((TextView) other.findViewById(R.id.from)).getText().toString());
        assertEquals(View.INVISIBLE, other.findViewById(R.id.noreadtip).getVisibility());

        // Tapping a row must open the compose screen with that row's thread id in
        // bundle_sms_thread_id.
        list.performItemClick(ann, 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(MsgComposeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(annThread, open.getLongExtra("bundle_sms_thread_id", 0));

        // The title bar's right button opens compose with no thread extra, i.e. a new message.
        activity.findViewById(R.id.btn_title_right_button).performClick();
        Intent compose = shadowOf(activity).getNextStartedActivity();
        assertEquals(MsgComposeActivity.class.getName(), compose.getComponent().getClassName());
        assertFalse(compose.hasExtra("bundle_sms_thread_id"));
    }

    @Test
    public void receivedPrivateSmsAppearsInList() throws Exception {
        ReceiveSmsTest.addContact(app, "Ann", "5551234567");
        ConversationsListActivity activity = start();
        // Confirms an empty start; the row must then appear from the receive path without
        // restarting the activity.
        waitForRows(activity, 0);
        // CoreService is created the same way ReceiveSmsTest starts its observer. receiveSms then
        // runs the broadcast and SmsReceiverService to the end.
        Robolectric.buildService(com.welvelix.privatespace.service.CoreService.class).create();
        ReceiveSmsTest.receiveSms(app);
        ListView list = waitForRows(activity, 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("hi", ((TextView) row.findViewById(R.id.subject)).getText().toString());
    }

    @Test
    public void deleteConversation() throws Exception {
        long thread = seed("5550001111", "sent text", Telephony.Sms.MESSAGE_TYPE_SENT, true, 1000);
        ConversationsListActivity activity = start();
        ListView list = waitForRows(activity, 1);
        // Item 0 only brings up a confirm dialog; the delete happens on its positive button.
        longPressAndPick(list, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After one idle the adapter must have dropped the row and the store must no longer return
        // the thread.
        assertEquals(0, list.getAdapter().getCount());
        assertNull(store.getConversation(thread));
    }

    @Test
    public void addSenderAsContactNeedsLicence() throws Exception {
        seed("5550001111", "from a stranger", Telephony.Sms.MESSAGE_TYPE_INBOX, true, 1000);
        ConversationsListActivity activity = start();
        ListView list = waitForRows(activity, 1);
        // Without the licensed flag, picking item 1 starts no activity at all.
        longPressAndPick(list, 0, 1);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // commit writes synchronously, so the flag is in place before the next pick reads it.
        AppPrefs.prefs(app).edit().putBoolean(LicenseChecker.KEY_LICENSED, true).commit();
        longPressAndPick(list, 0, 1);
        // With the flag set, the same pick starts ContactEditActivity for a result, as an insert
        // carrying the sender's number in PhoneNumber.
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ContactEditActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals("5550001111", add.getStringExtra("PhoneNumber"));
    }
}
