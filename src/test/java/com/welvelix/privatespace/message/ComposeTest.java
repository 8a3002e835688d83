/*
 * Drives MsgComposeActivity end to end against the real MessageManager, with Robolectric's
 * SmsManager shadow recording each send. setUp makes the companion app the default SMS app and
 * clears the recorded send, so null later means nothing was sent in that test. Tests seed threads
 * through seed, open them through open, and wait for the list's asynchronous load with
 * waitForMessages. Send reports are played back by report, which broadcasts the saved intent of a
 * send's PendingIntent with a result code and then runs the receiver service. The tests cover new
 * and resent messages, recipients picked from contacts, adding an unknown sender, drafts,
 * forwarding, rotation, deletion and an incoming message. Other tests in the package reuse
 * setCompanionDefault, open and waitForMessages.
 */
package com.welvelix.privatespace.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvelix.privatespace.TestHost;
import com.welvelix.privatespace.contact.model.ConciseContact;
import com.welvelix.privatespace.message.model.Conversation;
import com.welvelix.privatespace.message.model.MessageItem;
import com.welvelix.privatespacefree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.util.List;

/** Compose: new message, send with its reports, resend, drafts, delete, the receive broadcast. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {
    private Application app;
    /**
     * Shared singleton store, used to seed threads and to read back conversations and message
     * types.
     */
    private MessageManager store;

    @Before
    public void setUp() throws Exception {
        TestHost.install();
        app = RuntimeEnvironment.getApplication();
        store = MessageManager.getInstance(app);
        setCompanionDefault(app);
        // Clears the shadow's last recorded send, so null later proves that this test sent
        // nothing.
        sms().clearLastSentTextMessageParams();
    }

    /** Installs the companion SMS app com.welvelix.message and makes it the default SMS app. */
    static void setCompanionDefault(Context ctx) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.welvelix.message";
        info.versionCode = 10;
        shadowOf(ctx.getPackageManager()).installPackage(info);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.welvelix.message");
    }

    private ShadowSmsManager sms() {
        // Shadow of the default SmsManager; it records the parameters of the last text sent.
        return shadowOf(SmsManager.getDefault());
    }

    /** Waits until the screen's message list shows count messages (besides its header). */
    static ListView waitForMessages(Activity activity, int count) throws Exception {
        ListView list = activity.findViewById(R.id.chat_history);
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() == count) {
                break;
            }
            Thread.sleep(20);
        }
        assertEquals(count, list.getAdapter().getCount() - list.getHeaderViewsCount());
        return list;
    }

    /**
     * The thread id goes in the "bundle_sms_thread_id" extra. The controller is returned so
     * callers can drive the lifecycle, for example to destroy and reopen.
     */
    static ActivityController<MsgComposeActivity> open(long threadId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MsgComposeActivity.class);
        intent.putExtra("bundle_sms_thread_id", threadId);
        return Robolectric.buildActivity(MsgComposeActivity.class, intent).setup();
    }

    /**
     * Creates or reuses the single-address thread, inserts one read message of the given type
     * dated now, and returns the thread id.
     */
    private long seed(String address, String body, int type) {
        long thread = store.getOrCreateThreadId(java.util.Collections.singleton(address));
        MessageItem item = new MessageItem(address, body);
        item.setThreadId(thread);
        item.setType(type);
        item.setRead(true);
        item.setDate(System.currentTimeMillis());
        store.insertMessageItem(item);
        return thread;
    }

    /** Delivers a report PendingIntent with the result code, as the radio does, and runs SmsReceiverService. */
    private void report(PendingIntent pending, int resultCode) throws Exception {
        // Unwraps the intent saved in the PendingIntent and sends it as an ordered broadcast with
        // the result code as the initial result, so the receiver's result code matches what the
        // radio reports. The service that broadcast starts is then run by hand.
        Intent intent = shadowOf(pending).getSavedIntent();
        app.sendOrderedBroadcast(intent, null, null, null, resultCode, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        ReceiveSmsTest.runReceiverService(shadowOf(app).getNextStartedService());
    }

    /** The rows whose date line says the message is still being sent. */
    private static int sendingRows(ListView list) {
        int count = 0;
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            ViewGroup bubble = (ViewGroup) ((ViewGroup) list.getAdapter().getView(i, null, list)).getChildAt(1);
            count += ((TextView) bubble.getChildAt(2)).getText().toString()
                    .endsWith(list.getContext().getString(R.string.text_message_sending)) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void newMessageToTwoNumbersIsSentAndReportsUpdateStatus() throws Exception {
        MsgComposeActivity activity = Robolectric.buildActivity(MsgComposeActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.recipients_editor)).setText("5551112222, 5553334444");
        ((EditText) activity.findViewById(R.id.embedded_text_editor)).setText("  hello both ");
        activity.findViewById(R.id.send_button).performClick();

        List<Conversation> list = store.loadConversations();
        // Two recipients separated by a comma give one conversation holding both, with one message
        // row per recipient.
        assertEquals(1, list.size());
        Conversation conversation = store.getConversation(list.get(0).getThreadId());
        assertEquals(2, conversation.getRecipients().size());
        ListView rows = waitForMessages(activity, 2);
        // A successful send clears the text editor.
        assertEquals("", ((EditText) activity.findViewById(R.id.embedded_text_editor)).getText().toString());
        ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
        assertEquals("hello both", sent.getText());
        List<MessageItem> items = store.querySms("thread_id = ?", new String[] {"" + conversation.getThreadId()});
        assertEquals(2, items.size());
        // The shadow keeps only the last send, so the stored message whose address matches that
        // destination is the one whose report is played back.
        MessageItem item = items.get(0).getAddress().equals(sent.getDestinationAddress()) ? items.get(0) : items.get(1);
        assertEquals(Telephony.Sms.MESSAGE_TYPE_OUTBOX, item.getType());
        // Before any report, both rows are still sending.
        assertEquals(2, sendingRows(rows));

        report(sent.getSentIntent(), Activity.RESULT_OK);
        // The report reloads the list in the background; poll until only the other recipient's row
        // is still sending.
        for (int i = 0; i < 200 && sendingRows(rows) != 1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, sendingRows(rows));
        assertEquals(Telephony.Sms.MESSAGE_TYPE_SENT, store.getMessageItem(item.getMessageId()).getType());
        // The last broadcast is the send-status notice carrying this message's id and thread id.
        Intent status = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("welvelix.sms.sendstatus", status.getAction());
        assertEquals(item.getMessageId(), status.getLongExtra("bundle_sms_id", 0));
        assertEquals((long) conversation.getThreadId(), status.getLongExtra("bundle_sms_thread_id", 0));
    }

    @Test
    public void recipientPickedFromContacts() throws Exception {
        ReceiveSmsTest.addContact(app, "Bob", "5557654321");
        MsgComposeActivity activity = Robolectric.buildActivity(MsgComposeActivity.class).setup().get();
        activity.findViewById(R.id.add_contact_button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(com.welvelix.privatespace.contact.ContactSelectActivity.class.getName(),
                pick.getComponent().getClassName());
        ConciseContact bob = new com.welvelix.privatespace.contact.ContactDataManager(app).findContact("5557654321");
        // The picker's result is a Parcelable array of ConciseContact under
        // "bundleSelectedPhones".
        Intent result = new Intent().putExtra("bundleSelectedPhones", new android.os.Parcelable[] {bob});
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
        TextView recipients = activity.findViewById(R.id.recipients_editor);
        assertTrue(recipients.getText().toString().contains("5557654321"));
        ((EditText) activity.findViewById(R.id.embedded_text_editor)).setText("hi Bob");
        activity.findViewById(R.id.send_button).performClick();
        assertEquals("5557654321", sms().getLastSentTextMessageParams().getDestinationAddress());
        // After the send, the screen's title shows the picked contact's name.
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.sender_name)).getText().toString());
    }

    @Test
    public void unknownSenderIsAddedAsContactOnlyWhenLicensed() throws Exception {
        long thread = seed("5550001111", "who is this", Telephony.Sms.MESSAGE_TYPE_INBOX);
        MsgComposeActivity activity = open(thread).get();
        waitForMessages(activity, 1);
        // Tapping the unknown sender's avatar asks for confirmation; without the licence,
        // confirming starts nothing.
        activity.findViewById(R.id.head_img).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        com.welvelix.privatespace.AppPrefs.prefs(app).edit()
                .putBoolean(com.welvelix.privatespace.LicenseChecker.KEY_LICENSED, true).commit();
        activity.findViewById(R.id.head_img).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once licensed, confirming opens the contact editor with the sender's number in the
        // "PhoneNumber" extra.
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.welvelix.privatespace.contact.ContactEditActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("5550001111", add.getStringExtra("PhoneNumber"));
    }

    @Test
    public void sendWithoutDefaultSmsAppShowsTipAndSendsNothing() {
        // Another package is the default SMS app, so sending must stop early.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.other.sms");
        MsgComposeActivity activity = Robolectric.buildActivity(MsgComposeActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.recipients_editor)).setText("5551112222");
        ((EditText) activity.findViewById(R.id.embedded_text_editor)).setText("hello");
        activity.findViewById(R.id.send_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(sms().getLastSentTextMessageParams());
        assertTrue(store.loadConversations().isEmpty());
        // Instead of sending, the screen shows the tip dialog fragment under this tag, and no
        // conversation is created.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG_SET_MY_MESSAGE_DEFAULT_TIP"));
    }

    @Test
    public void invalidAddressIsRefused() {
        MsgComposeActivity activity = Robolectric.buildActivity(MsgComposeActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.recipients_editor)).setText("abc");
        ((EditText) activity.findViewById(R.id.embedded_text_editor)).setText("hello");
        activity.findViewById(R.id.send_button).performClick();
        // A recipient without a phone number is refused with a toast, before anything is stored or
        // sent.
        assertEquals(activity.getString(R.string.recipients_address_invalid_warn),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(sms().getLastSentTextMessageParams());
        assertTrue(store.loadConversations().isEmpty());
    }

    @Test
    public void failedSendIsMarkedAndResent() throws Exception {
        long thread = seed("5551112222", "earlier", Telephony.Sms.MESSAGE_TYPE_SENT);
        MsgComposeActivity activity = open(thread).get();
        waitForMessages(activity, 1);
        ((EditText) activity.findViewById(R.id.embedded_text_editor)).setText("retry me");
        activity.findViewById(R.id.send_button).performClick();
        ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
        // A no-service result marks the stored message as failed.
        report(sent.getSentIntent(), SmsManager.RESULT_ERROR_NO_SERVICE);
        MessageItem item = store.querySms("thread_id = ? AND body = ?", new String[] {"" + thread, "retry me"}).get(0);
        assertEquals(Telephony.Sms.MESSAGE_TYPE_FAILED, item.getType());
        // Clears the recorded send, so the resend below is proved to be a new send.
        sms().clearLastSentTextMessageParams();

        // The send report makes the screen reload: the message shows as failed.
        ListView list = waitForMessages(activity, 2);
        // The new message is the second row, right after the header. Poll until its model reports
        // the failed state.
        for (int i = 0; i < 200 && !((com.welvelix.privatespace.message.mms.data.MessageModel) list.getAdapter()
                .getItem(list.getHeaderViewsCount() + 1)).isFailed(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount() + 1, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // For a failed message, "resend" is the first item of the long-press menu.
        assertEquals(activity.getString(R.string.menu_resend_msg), dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("retry me", sms().getLastSentTextMessageParams().getText());
        // Resending sends the same text again and puts the stored message back into the outbox.
        assertEquals(Telephony.Sms.MESSAGE_TYPE_OUTBOX, store.getMessageItem(item.getMessageId()).getType());
    }

    @Test
    public void draftOfNewMessageIsKeptOutOfTheList() throws Exception {
        ActivityController<MsgComposeActivity> controller = Robolectric.buildActivity(MsgComposeActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.recipients_editor)).setText("5551112222");
        ((EditText) controller.get().findViewById(R.id.embedded_text_editor)).setText("not yet");
        // Destroying the screen keeps the unsent text as a draft, yet no conversation is listed.
        controller.pause().stop().destroy();
        assertTrue(store.loadConversations().isEmpty());
        Intent intent = new Intent(app, MsgComposeActivity.class).putExtra("bundle_contact_phone_number", "5551112222");
        // Opening the screen for the same number, without a thread id, brings the draft text back.
        MsgComposeActivity again = Robolectric.buildActivity(MsgComposeActivity.class, intent).setup().get();
        assertEquals("not yet", ((EditText) again.findViewById(R.id.embedded_text_editor)).getText().toString());
    }

    @Test
    public void draftIsKeptAndShownAgain() throws Exception {
        long thread = seed("5551112222", "earlier", Telephony.Sms.MESSAGE_TYPE_SENT);
        // The list load is not awaited; the draft of an existing thread is saved on destroy and
        // restored when the thread opens again.
        ActivityController<MsgComposeActivity> controller = open(thread);
        ((EditText) controller.get().findViewById(R.id.embedded_text_editor)).setText("unfinished");
        controller.pause().stop().destroy();
        MsgComposeActivity again = open(thread).get();
        assertEquals("unfinished", ((EditText) again.findViewById(R.id.embedded_text_editor)).getText().toString());
    }

    @Test
    public void forwardedTextGoesToANewRecipient() throws Exception {
        long thread = seed("5551112222", "pass it on", Telephony.Sms.MESSAGE_TYPE_SENT);
        ActivityController<MsgComposeActivity> controller = open(thread);
        ListView list = waitForMessages(controller.get(), 1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount(), 0);
        // Item 0 of a sent message's long-press menu forwards it, starting a compose screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent forward = shadowOf(controller.get()).getNextStartedActivity();
        // Delivered as the manifest's launch mode says: a single-top screen takes it as a new intent.
        boolean singleTop = app.getPackageManager().getActivityInfo(forward.getComponent(), 0).launchMode
                == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
        // A single-top screen gets the forward through onNewIntent on the same controller;
        // otherwise a new activity is built.
        MsgComposeActivity shown = singleTop ? controller.newIntent(forward).get()
                : Robolectric.buildActivity(MsgComposeActivity.class, forward).setup().get();
        ((EditText) shown.findViewById(R.id.recipients_editor)).setText("5559990000");
        shown.findViewById(R.id.send_button).performClick();
        assertEquals("5559990000", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("pass it on", sms().getLastSentTextMessageParams().getText());
    }

    @Test
    public void turningThePhoneKeepsTheScreenAndLeavesNoStaleDraft() throws Exception {
        ActivityController<MsgComposeActivity> controller = Robolectric.buildActivity(MsgComposeActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.recipients_editor)).setText("5551112222");
        ((EditText) controller.get().findViewById(R.id.embedded_text_editor)).setText("sent after turning");
        android.content.res.Configuration turned = new android.content.res.Configuration(app.getResources().getConfiguration());
        turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change recreates the activity. The test then sends on the recreated
        // screen and expects the typed text to have survived.
        controller.configurationChange(turned);
        controller.get().findViewById(R.id.send_button).performClick();
        assertEquals("sent after turning", sms().getLastSentTextMessageParams().getText());
        controller.pause().stop().destroy();
        // After the send and destroy, reopening the new thread shows an empty editor, so the sent
        // text was not kept as a draft.
        MsgComposeActivity again = open(store.loadConversations().get(0).getThreadId()).get();
        assertEquals("", ((EditText) again.findViewById(R.id.embedded_text_editor)).getText().toString());
    }

    @Test
    public void deletingLastMessageRemovesConversation() throws Exception {
        long thread = seed("5551112222", "only one", Telephony.Sms.MESSAGE_TYPE_SENT);
        MsgComposeActivity activity = open(thread).get();
        ListView list = waitForMessages(activity, 1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount(), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int delete = -1;
        // The delete item is found by its label rather than a fixed index; -1 stays if it is
        // missing.
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            if (activity.getString(R.string.menu_delete_msg).equals(dialog.getListView().getAdapter().getItem(i))) {
                delete = i;
            }
        }
        shadowOf(dialog).clickOnItem(delete);
        // Confirming deletes the thread's only message, which removes the whole conversation and
        // closes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(store.getConversation(thread));
        assertTrue(store.loadConversations().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void receivedMessageAppearsInOpenConversation() throws Exception {
        ReceiveSmsTest.addContact(app, "Ann", "5551234567");
        long thread = seed("5551234567", "before", Telephony.Sms.MESSAGE_TYPE_SENT);
        MsgComposeActivity activity = open(thread).get();
        waitForMessages(activity, 1);
        // Creating CoreService comes before the SMS arrives; the incoming message then shows in
        // the open thread as a second row.
        Robolectric.buildService(com.welvelix.privatespace.service.CoreService.class).create();
        ReceiveSmsTest.receiveSms(app);
        waitForMessages(activity, 2);
    }
}
