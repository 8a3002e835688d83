/*
 * Checks the two ways an incoming SMS from a private contact reaches the private store. One is the
 * ordered SMS_RECEIVED broadcast, which makes the receiver start SmsReceiverService; the other is
 * CoreService's content observer, which takes messages written to the phone inbox. receiveSms
 * builds the broadcast from the PDU bytes, collects the single service start and runs it until the
 * service stops itself. startObserver creates CoreService and waits until its observer is
 * registered. Both paths are judged by the private conversations, the phone inbox count, the
 * posted notifications and the status broadcast. Other message tests reuse the static helpers.
 */
package com.welvelix.privatespace.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Telephony;

import com.welvelix.privatespace.TestHost;
import com.welvelix.privatespace.contact.ContactDataManager;
import com.welvelix.privatespace.contact.model.Contact;
import com.welvelix.privatespace.message.model.Conversation;
import com.welvelix.privatespace.service.CoreService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A received SMS of a private contact goes to the private store, on the receiver path and the observer path. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveSmsTest {
    /** An SMS PDU from 5551234567 with the text "hi". */
    static final String PDU = "00040A81551532547600004210102143650002E834";

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestHost.install();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Inserts a contact with one phone number through ContactDataManager and returns
     * insertContact's result, which the callers shown ignore. Callers pass the same number that
     * later sends, so that number's messages count as private.
     */
    static long addContact(Context ctx, String name, String number) {
        Contact contact = new Contact(name, "", "Spoof", "New note");
        contact.addPhone(2, null, number, true);
        return new ContactDataManager(ctx).insertContact(contact);
    }

    /**
     * Each pair of hex digits becomes one byte, so an n-character string gives n/2 bytes and an
     * odd last character is ignored. parseInt yields 0 to 255 and the cast wraps values above 127,
     * so "FF" becomes -1. A non-hex pair throws NumberFormatException.
     */
    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * Counts every inbox row whatever its sender; the private paths must leave nothing there.
     */
    private int countPhoneInbox() {
        Cursor c = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Runs SmsReceiverService on the start the receiver asked for and waits until it has finished it. */
    static void runReceiverService(Intent start) throws Exception {
        // Creates the service with the start intent and delivers one onStartCommand with flags 0
        // and start id 1. It then polls up to 200 times, 20 ms apart, until the service has
        // stopped itself, and asserts that it did.
        SmsReceiverService service = Robolectric.buildService(SmsReceiverService.class, start).create()
                .startCommand(0, 1).get();
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Reloads conversations every 50 ms, up to 100 times, until at least count exist. It returns
     * whatever it last loaded without asserting.
     */
    private List<Conversation> waitForConversations(int count) throws Exception {
        List<Conversation> list = MessageManager.getInstance(app).loadConversations();
        for (int i = 0; i < 100 && list.size() < count; i++) {
            Thread.sleep(50);
            list = MessageManager.getInstance(app).loadConversations();
        }
        return list;
    }

    /**
     * Number of notifications the shadow NotificationManager holds right now; it drops when one is
     * cancelled, which shows a notification being taken away.
     */
    private int notifications() {
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        return nm.size();
    }

    /**
     * Scans every broadcast the app has sent so far and returns the first with the status action,
     * or null if there is none.
     */
    private Intent receiveStatus() {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("welvelix.sms.receivestatus".equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    /**
     * The radio delivers an SMS from 5551234567 ("hi") as an ordered broadcast; the one start of
     * SmsReceiverService that the receiver asks for is run until it has finished.
     */
    static void receiveSms(Application app) throws Exception {
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // The pdus extra holds one PDU, and format tells the platform parser how to read it.
        sms.putExtra("pdus", new Object[] {hex(PDU)});
        sms.putExtra("format", "3gpp");
        // Sent ordered, as the system delivers SMS_RECEIVED; the idle lets the receiver run and
        // request its service start.
        app.sendOrderedBroadcast(sms, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent start = null;
        // Drains all queued service starts and skips the others. A second SmsReceiverService start
        // fails the assert, so the receiver must start the service exactly once per SMS.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (SmsReceiverService.class.getName().equals(i.getComponent().getClassName())) {
                assertNull("one start per SMS", start);
                start = i;
            }
        }
        assertNotNull(start);
        runReceiverService(start);
    }

    @Test
    public void receiverPathStoresPrivateSms() throws Exception {
        addContact(app, "Ann", "5551234567");
        startObserver();
        // a screen that takes the status on its own thread finds the notification already posted
        HandlerThread screen = new HandlerThread("screen");
        screen.start();
        List<Integer> shownAtStatus = new CopyOnWriteArrayList<>();
        // The Handler puts onReceive on the HandlerThread, off the main looper. It records how
        // many notifications exist when the status arrives.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shownAtStatus.add(notifications());
            }
        }, new IntentFilter("welvelix.sms.receivestatus"), null, new Handler(screen.getLooper()));
        receiveSms(app);
        for (int i = 0; i < 100 && shownAtStatus.isEmpty(); i++) {
            Thread.sleep(20);
        }
        // Exactly one status, seen with exactly one notification already present, so the
        // notification must be posted before the status is sent.
        assertEquals(List.of(1), shownAtStatus);
        List<Conversation> list = MessageManager.getInstance(app).loadConversations();
        assertEquals(1, list.size());
        Intent status = receiveStatus();
        assertNotNull(status);
        // The status names the stored thread in bundle_sms_thread_id.
        assertEquals((long) list.get(0).getThreadId(), status.getLongExtra("bundle_sms_thread_id", 0));
        assertEquals(1, notifications());
        // On this path the SMS goes only to the private store and never into the phone inbox.
        assertEquals(0, countPhoneInbox());
        // Opening the conversation reads it and takes the notification away.
        Cursor c = MessageManager.getInstance(app).queryMessages(list.get(0).getThreadId(), 50);
        assertTrue(c.moveToFirst());
        assertEquals("hi", c.getString(c.getColumnIndex("body")));
        c.close();
        assertEquals(0, notifications());
        // The same SMS delivered again is not stored twice.
        receiveSms(app);
        // querySms with no selection counts every private message, so it is still 1.
        assertEquals(1, MessageManager.getInstance(app).querySms(null, null).size());
    }

    /** Starts CoreService and waits until its observer watches the phone's SMS store. */
    private void startObserver() throws Exception {
        // If no observer appears within about 2 s the loop just ends; the test's own checks then
        // fail.
        Robolectric.buildService(CoreService.class).create();
        for (int i = 0; i < 200 && shadowOf(app.getContentResolver()).getContentObservers(Telephony.Sms.CONTENT_URI).isEmpty(); i++) {
            Thread.sleep(10);
        }
    }

    /**
     * Writes an unread message (read=0) into the phone inbox without a date, which fires any
     * observer on the SMS URI.
     */
    private void deliverToInbox(String from, String body) {
        ContentValues v = new ContentValues();
        v.put("address", from);
        v.put("body", body);
        v.put("read", 0);
        app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, v);
    }

    @Test
    public void observerPathMovesPrivateSmsOutOfInbox() throws Exception {
        addContact(app, "Ann", "5551234567");
        startObserver();
        // No broadcast is sent, so only the observer can pick this message up.
        deliverToInbox("5551234567", "hello there");
        List<Conversation> list = waitForConversations(1);
        assertEquals(1, list.size());
        // Storing, removing from the inbox and notifying are awaited one after another, each by
        // its own poll.
        for (int i = 0; i < 100 && countPhoneInbox() > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, countPhoneInbox());
        for (int i = 0; i < 100 && notifications() == 0; i++) {
            Thread.sleep(50);
        }
        // Runs pending main-thread work before the status broadcast is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(receiveStatus());
        assertEquals(1, notifications());
    }

    @Test
    public void smsFromOtherNumberStaysInInbox() throws Exception {
        addContact(app, "Ann", "5551234567");
        startObserver();
        // Inserted before Ann's message, so it is in the inbox first.
        deliverToInbox("5559999999", "not private");
        deliverToInbox("5551234567", "private");
        // The observer takes the inbox in order: once Ann's SMS is moved, the other one has been seen.
        List<Conversation> list = waitForConversations(1);
        assertEquals(1, list.size());
        assertEquals("private", list.get(0).getDisplayName());
        // Waits until the inbox is down to one row; that row must be the other number's message,
        // kept where it was.
        for (int i = 0; i < 100 && countPhoneInbox() > 1; i++) {
            Thread.sleep(20);
        }
        Cursor c = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[] {"address"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("5559999999", c.getString(0));
        assertEquals(1, c.getCount());
        c.close();
    }
}
