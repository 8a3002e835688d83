/*
 * Wraps the app's own SMS and MMS content providers. It resolves thread ids from address sets,
 * builds Conversation objects from thread rows joined with the canonical address table and contact
 * lookups, reads and writes SMS rows as MessageItem, and lists MMS part files. Moving a phone SMS
 * goes hidePrivateMessage, then getOrCreateThreadId, then findMessageId as a duplicate check
 * within NEARBY_TIME, then the insert; a handle label recorded in PsApplication.getStartTimes lets
 * isMessageHandled skip that inbox row later. Notifications share one channel, and the message
 * alert reuses NOTIFICATION_ID, which refreshNotification cancels once nothing is unread. One
 * instance is held per application context.
 */
package com.welvelix.privatespace.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.welvelix.common.Logger;
import com.welvelix.privatespace.AppPrefs;
import com.welvelix.privatespace.AppSettings;
import com.welvelix.privatespace.LockingActivity;
import com.welvelix.privatespace.PsApplication;
import com.welvelix.privatespace.contact.ContactDataManager;
import com.welvelix.privatespace.contact.ContactFinder;
import com.welvelix.privatespace.contact.model.ConciseContact;
import com.welvelix.privatespace.contact.model.Contact;
import com.welvelix.privatespace.message.db.BaseMmsProvider;
import com.welvelix.privatespace.message.db.BaseMmsSmsProvider;
import com.welvelix.privatespace.message.mms.data.MessageModel;
import com.welvelix.privatespace.message.model.Conversation;
import com.welvelix.privatespace.message.model.MessageItem;
import com.welvelix.privatespace.message.model.MmsAttachment;
import com.welvelix.privatespace.message.model.Recipient;
import com.welvelix.privatespace.setting.ChangeNotificationIconActivity;
import com.welvelix.privatespacefree.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The private SMS/MMS store (through BaseMmsSmsProvider and BaseMmsProvider), moving a private
 * contact's SMS out of the phone's store, and the new-message notification.
 */
public class MessageManager {
    private static final Logger logger = new Logger("message.MessageManager");
    /** Two copies of one SMS (hook and inbox, or our send and the phone's sent copy) lie at most this far apart. */
    static final long NEARBY_TIME = 15 * 1000;
    /**
     * Also used as the PendingIntent request code in post, so the message and warning
     * notifications keep separate intents.
     */
    static final int NOTIFICATION_ID = 1;
    static final int WARNING_NOTIFICATION_ID = 3;
    private static final String CHANNEL_ID = "private_messages";
    /**
     * toMessageItem reads these by index, so reordering them shifts every getter there.
     */
    private static final String[] SMS_COLUMNS = {"_id", "thread_id", "address", "body", "date", "date_sent", "read", "type"};
    /**
     * toConversation reads these by index: 1 recipient_ids, 2 date, 3 message_count, 4
     * unread_count, 5 error_count, 6 mms_count, 7 snippet.
     */
    private static final String[] THREAD_COLUMNS = {"_id", "recipient_ids", "date", "message_count", "unread_count",
            "error_count", "mms_count", "snippet"};
    /**
     * Indexed by the notification icon type setting; NOTIFICATION_ICON_TITLES runs in the same
     * order, so both arrays must stay the same length.
     */
    private static final int[] NOTIFICATION_ICONS = {R.drawable.msg_icon, R.drawable.icon,
            android.R.drawable.stat_notify_chat, android.R.drawable.ic_dialog_email};
    private static final int[] NOTIFICATION_ICON_TITLES = {R.string.notification_icon_message,
            R.string.notification_icon_app, R.string.notification_icon_chat, R.string.notification_icon_mail};
    private static MessageManager instance;

    private final Context context;
    private final ContentResolver resolver;

    /** The companion app is installed but is not the default SMS app. */
    public static class NotDefaultSmsAppException extends Exception {
        public NotDefaultSmsAppException(String message) {
            super(message);
        }
    }

    /** The companion app is not installed. */
    public static class MyMessageNotInstalledException extends Exception {
        public MyMessageNotInstalledException(String message) {
            super(message);
        }
    }

    /** The companion app needs an upgrade. */
    public static class MyMessageOutdatedException extends Exception {
        public MyMessageOutdatedException(String message) {
            super(message);
        }
    }

    private MessageManager(Context context) {
        this.context = context.getApplicationContext();
        this.resolver = this.context.getContentResolver();
    }

    public static synchronized MessageManager getInstance(Context context) {
        // Being called with another application context replaces the held instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new MessageManager(context);
        }
        return instance;
    }

    /** Matches the private store's URIs; 3 is one private SMS, content://.../sms/<id>. */
    public static UriMatcher getUriMatcher() {
        return BaseMmsSmsProvider.URI_MATCHER;
    }

    /** The key under which a phone inbox row, once moved, is kept in PsApplication.getStartTimes(). */
    public static String getHandleLabel(long smsId, String body) {
        // The body's hash joins the row id, so a reused row id carrying other text yields another
        // key; a null body is hashed as text() returns it.
        return smsId + ":" + text(body).hashCode();
    }

    public static boolean isSameAddress(String address, String other) {
        // address must not be null. Equal strings match at once; otherwise both must be
        // well-formed SMS addresses that PhoneNumberUtils.compare finds equal, such as one number
        // written with and without spaces.
        return address.equals(other) || other != null && PhoneNumberUtils.isWellFormedSmsAddress(address)
                && PhoneNumberUtils.isWellFormedSmsAddress(other) && PhoneNumberUtils.compare(address, other);
    }

    /** Short codes and named senders: a letter in the number, or fewer than 7 digits. */
    public static boolean isServiceNumber(Context context, String number) {
        // E.g. "10086" has five digits and counts as a service number, "+1 555 123 4567" has
        // eleven and does not, and any letter makes a sender count.
        return number != null && (number.matches(".*[A-Za-z].*") || number.replaceAll("[^0-9]", "").length() < 7);
    }

    /** Whether the phone's own SMS store holds messages with this number. */
    public static boolean hasSystemSms(Context context, String number) {
        return !SmsPduParser.querySystemSms(context, Collections.singletonList(number)).isEmpty();
    }

    public static List<ChangeNotificationIconActivity.IconItem> getNotificationIconItems(Context context) {
        // The entry whose type equals the saved setting is marked selected; the type is the array
        // index that post also uses to pick the icon.
        int selected = AppSettings.getInstance(context).getNotificationIconType();
        List<ChangeNotificationIconActivity.IconItem> items = new ArrayList<ChangeNotificationIconActivity.IconItem>();
        for (int type = 0; type < NOTIFICATION_ICONS.length; type++) {
            items.add(new ChangeNotificationIconActivity.IconItem(type, NOTIFICATION_ICONS[type],
                    context.getString(NOTIFICATION_ICON_TITLES[type]), type == selected));
        }
        return items;
    }

    static String text(String body) {
        return body == null ? "" : body;
    }

    /** The first column of the first row (the cursor is closed), or def. */
    private static long longValue(Cursor cursor, long def) {
        // The cursor is always closed, also when reading throws, so callers pass a fresh query
        // straight in.
        if (cursor == null) {
            return def;
        }
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : def;
        } finally {
            cursor.close();
        }
    }

    private static Set<String> addressSet(String address) {
        // A mutable set of one address, the form the thread lookup takes.
        return new HashSet<String>(Collections.singletonList(address));
    }

    /** First run: creates the private store. */
    public void init() {
        // The count is discarded; longValue only runs the query and closes its cursor.
        longValue(resolver.query(BaseMmsSmsProvider.CONVERSATIONS_URI, new String[] {"COUNT(*)"}, null, null, null), 0);
    }

    // Threads

    private long threadId(Set<String> addresses, boolean create) {
        // Each address becomes a repeated "recipient" query parameter, and the id is read from the
        // first column of the first row.
        Uri.Builder builder = BaseMmsSmsProvider.THREAD_ID_URI.buildUpon();
        for (String address : addresses) {
            builder.appendQueryParameter("recipient", address);
        }
        // create=false is sent only for a lookup; a null cursor or no row gives -1.
        if (!create) {
            builder.appendQueryParameter("create", "false");
        }
        return longValue(resolver.query(builder.build(), null, null, null, null), -1);
    }

    public long getOrCreateThreadId(Set<String> addresses) {
        return threadId(addresses, true);
    }

    /** The private thread of exactly these addresses, or -1. */
    public long findThreadId(Set<String> addresses) {
        return threadId(addresses, false);
    }

    public long getThreadId(Set<String> addresses) {
        return findThreadId(addresses);
    }

    private Conversation toConversation(Cursor cursor, Map<Long, String> addresses, ContactFinder finder,
            boolean listForm) {
        Set<Recipient> recipients = new HashSet<Recipient>();
        StringBuilder names = new StringBuilder();
        // recipient_ids is a space-separated list of ids into the canonical address table; ids
        // with no address there are skipped.
        for (String id : TextUtils.split(cursor.getString(1), " ")) {
            String address = addresses.get(Long.valueOf(id));
            if (address != null) {
                ConciseContact contact = finder.findContact(address);
                Recipient recipient = contact == null ? new Recipient(address)
                        : new Recipient(contact.getContactId(), address, contact.getName(context));
                recipients.add(recipient);
                // Names are joined with commas: the contact's label where a contact was found, the
                // raw address otherwise.
                names.append(names.length() > 0 ? "," : "").append(contact == null ? address : recipient.getDisplayLabel());
            }
        }
        int count = cursor.getInt(3);
        Conversation conversation = new Conversation(cursor.getLong(0), listForm ? cursor.getString(7)
                : names.toString(), new Date(cursor.getLong(2)));
        conversation.setRecipients(recipients);
        // A thread counts as read only when its unread count is exactly 0.
        conversation.setRead(cursor.getInt(4) == 0);
        conversation.setErrorCount(cursor.getInt(5));
        // The conversation list reads the display name as the snippet, a message count of 0 as a
        // one-recipient thread and the MMS count as the number of messages.
        conversation.setMessageCount(listForm ? (recipients.size() > 1 ? 1 : 0) : count);
        // E.g. a two-recipient thread of 5 messages reads in list form as message count 1 and MMS
        // count 5, and in full form as 5 and its own MMS count.
        conversation.setMmsCount(listForm ? count : cursor.getInt(6));
        return conversation;
    }

    private List<Conversation> queryConversations(String selection, String[] args, boolean listForm) {
        // A null thread cursor returns null rather than an empty list; getConversation treats both
        // as no thread.
        Cursor cursor = resolver.query(BaseMmsSmsProvider.CONVERSATIONS_URI, THREAD_COLUMNS, selection, args, null);
        if (cursor == null) {
            return null;
        }
        // Every canonical address is loaded into a map once, so each thread row resolves its ids
        // without another query.
        Map<Long, String> addresses = new HashMap<Long, String>();
        Cursor addressCursor = resolver.query(BaseMmsSmsProvider.CANONICAL_ADDRESSES_URI,
                new String[] {"_id", "address"}, null, null, null);
        while (addressCursor.moveToNext()) {
            addresses.put(addressCursor.getLong(0), addressCursor.getString(1));
        }
        addressCursor.close();
        // One finder serves every row of this pass.
        ContactFinder finder = new ContactDataManager(context);
        List<Conversation> conversations = new ArrayList<Conversation>();
        try {
            while (cursor.moveToNext()) {
                conversations.add(toConversation(cursor, addresses, finder, listForm));
            }
        } finally {
            cursor.close();
        }
        return conversations;
    }

    /** The conversations with messages, newest first, in the form the conversation list reads. */
    public List<Conversation> loadConversations() {
        // The selection leaves out threads without messages.
        return queryConversations("message_count > 0", null, true);
    }

    /** The thread (also one without messages yet), or null. */
    public Conversation getConversation(long threadId) {
        List<Conversation> conversations = queryConversations("_id = ?", new String[] {String.valueOf(threadId)}, false);
        return conversations == null || conversations.isEmpty() ? null : conversations.get(0);
    }

    /** Whether any private message is unread. */
    public boolean hasNewMessages() {
        // Sums unread_count over all threads; a null cursor or no row counts as 0.
        return longValue(resolver.query(BaseMmsSmsProvider.CONVERSATIONS_URI, new String[] {"SUM(unread_count)"},
                null, null, null), 0) > 0;
    }

    /**
     * The newest "limit" SMS and MMS of a thread, oldest first (columns transport_type "sms" or
     * "mms", _id, thread_id, address, body, sub, date in ms, read, type for an SMS's box and
     * msg_box for an MMS's). Reading them marks the thread read.
     */
    public Cursor queryMessages(long threadId, int limit) {
        ContentValues read = new ContentValues();
        read.put("read", 1);
        String[] args = {String.valueOf(threadId)};
        // Both tables are marked read first, and the notification is rechecked only when at least
        // one row changed, since refreshNotification runs another query.
        if (resolver.update(BaseMmsSmsProvider.SMS_URI, read, "thread_id = ? AND read = 0", args)
                + resolver.update(BaseMmsProvider.CONTENT_URI, read, "thread_id = ? AND read = 0", args) > 0) {
            refreshNotification(context);
        }
        // The thread id goes into the path and the row limit into a query parameter; the returned
        // cursor is the caller's to close.
        return resolver.query(ContentUris.withAppendedId(BaseMmsSmsProvider.CONVERSATIONS_URI, threadId).buildUpon()
                .appendQueryParameter("limit", String.valueOf(limit)).build(), null, null, null, null);
    }

    public boolean deleteConversation(Conversation conversation) {
        return resolver.delete(ContentUris.withAppendedId(BaseMmsSmsProvider.CONVERSATIONS_URI,
                conversation.getThreadId()), null, null) > 0;
    }

    public boolean removeConversation(Conversation conversation) {
        return deleteConversation(conversation);
    }

    // Messages

    private static MessageItem toMessageItem(Cursor cursor) {
        // Index 0 is the id, 2 the address and 3 the body, per SMS_COLUMNS; date_sent becomes the
        // timestamp, and a nonzero read flag means read.
        MessageItem item = new MessageItem(cursor.getLong(0), cursor.getString(2), cursor.getString(3));
        item.setThreadId(cursor.getLong(1));
        item.setDate(cursor.getLong(4));
        item.setTimestamp(cursor.getLong(5));
        item.setRead(cursor.getInt(6) != 0);
        item.setType(cursor.getInt(7));
        return item;
    }

    /** The private SMS matching the selection, oldest first. */
    List<MessageItem> querySms(String selection, String[] args) {
        List<MessageItem> items = new ArrayList<MessageItem>();
        Cursor cursor = resolver.query(BaseMmsSmsProvider.SMS_URI, SMS_COLUMNS, selection, args, "date ASC");
        // A null cursor gives an empty list.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                items.add(toMessageItem(cursor));
            }
            cursor.close();
        }
        return items;
    }

    public MessageItem getMessageItem(long messageId) {
        List<MessageItem> items = querySms("_id = ?", new String[] {String.valueOf(messageId)});
        return items.isEmpty() ? null : items.get(0);
    }

    private static ContentValues toValues(MessageItem item) {
        ContentValues values = new ContentValues();
        // A thread id of 0 or less is left out of the values.
        if (item.getThreadId() > 0) {
            values.put("thread_id", item.getThreadId());
        }
        values.put("address", item.getAddress());
        values.put("body", text(item.getBody()));
        // A missing date becomes the current time.
        values.put("date", item.getDate() == null ? System.currentTimeMillis() : item.getDate());
        values.put("date_sent", item.getTimestamp());
        values.put("read", item.isRead() ? 1 : 0);
        values.put("type", item.getType());
        return values;
    }

    /** Stores a new private SMS and returns its id (also set on the item), or -1. */
    long insertMessageItem(MessageItem item) {
        Uri uri = resolver.insert(BaseMmsSmsProvider.SMS_URI, toValues(item));
        // A failed insert, seen as a null URI, leaves -1 on the item too.
        item.setMessageId(uri == null ? -1 : ContentUris.parseId(uri));
        return item.getMessageId();
    }

    public boolean updateMessageItem(MessageItem item) {
        return resolver.update(ContentUris.withAppendedId(BaseMmsSmsProvider.SMS_URI, item.getMessageId()),
                toValues(item), null, null) > 0;
    }

    public boolean deleteMessageItem(MessageItem item) {
        return resolver.delete(ContentUris.withAppendedId(BaseMmsSmsProvider.SMS_URI, item.getMessageId()), null,
                null) > 0;
    }

    public boolean deleteMessage(MessageModel model) {
        // SMS and MMS live in different tables, so the model's transport picks the URI under which
        // its msgId is deleted.
        Uri base = model.isSms() ? BaseMmsSmsProvider.SMS_URI : BaseMmsProvider.CONTENT_URI;
        return resolver.delete(ContentUris.withAppendedId(base, model.msgId), null, null) > 0;
    }

    /** The id of the same private SMS stored less than NEARBY_TIME from date, or 0. */
    public long findMessageId(long threadId, String body, String address, int type, long date) {
        // Thread, type, body and address must all match, and the window is inclusive: a date of
        // 100 000 ms searches 85 000 to 115 000. A null body is compared as text() returns it.
        return longValue(resolver.query(BaseMmsSmsProvider.SMS_URI, new String[] {"_id"},
                "thread_id = ? AND type = ? AND body = ? AND address = ? AND date BETWEEN ? AND ?",
                new String[] {String.valueOf(threadId), String.valueOf(type), text(body), address,
                        String.valueOf(date - NEARBY_TIME), String.valueOf(date + NEARBY_TIME)}, null), 0);
    }

    /**
     * Whether this phone inbox row was moved already, or the same text came in privately (through
     * SmsReceiver) near that time.
     */
    public boolean isMessageHandled(long smsId, String body, long date) {
        // Two checks: the handle label recorded by hidePrivateMessage, then any private inbox SMS
        // with the same body within NEARBY_TIME of date. Address and thread are not part of the
        // second check.
        return PsApplication.getStartTimes().containsKey(getHandleLabel(smsId, body))
                || longValue(resolver.query(BaseMmsSmsProvider.SMS_URI, new String[] {"_id"},
                        "type = ? AND body = ? AND date BETWEEN ? AND ?", new String[] {
                                String.valueOf(Telephony.Sms.MESSAGE_TYPE_INBOX), text(body),
                                String.valueOf(date - NEARBY_TIME), String.valueOf(date + NEARBY_TIME)}, null), 0) > 0;
    }

    public boolean isSmsHandled(long smsId, String body, long date) {
        return isMessageHandled(smsId, body, date);
    }

    private long insertSms(long threadId, SystemSms sms, boolean read) {
        // The phone SMS's timestamp fills both the date and the sent date.
        MessageItem item = new MessageItem(sms.getAddress(), sms.getBody());
        item.setThreadId(threadId);
        item.setType(sms.getMessageType());
        item.setDate(sms.getTimestamp());
        item.setTimestamp(sms.getTimestamp());
        item.setRead(read);
        return insertMessageItem(item);
    }

    /** Copies a phone SMS into its private thread unless it is there already; the new id, or 0. */
    long importSms(SystemSms sms) {
        // The thread is created even when the message turns out to be stored already.
        long threadId = getOrCreateThreadId(addressSet(sms.getAddress()));
        // Imported messages keep the phone's read state, while hidePrivateMessage stores new
        // messages unread.
        return findMessageId(threadId, sms.getBody(), sms.getAddress(), sms.getMessageType(), sms.getTimestamp()) > 0
                ? 0 : insertSms(threadId, sms, !sms.isUnread());
    }

    /**
     * Moves an SMS from a private contact into the private store: stores it (once), takes a phone
     * inbox row out of the phone's store, notifies of a newly stored message and then tells the
     * screens ("welvelix.sms.receivestatus"), so that an open conversation clears the notification.
     */
    public void hidePrivateMessage(ConciseContact contact, SystemSms sms) {
        long threadId = getOrCreateThreadId(addressSet(sms.getAddress()));
        long messageId = findMessageId(threadId, sms.getBody(), sms.getAddress(), sms.getMessageType(),
                sms.getTimestamp());
        // A copy found within NEARBY_TIME is reused, so a second delivery of one SMS stores it
        // once and raises no second alert.
        boolean isNew = messageId <= 0;
        if (isNew) {
            messageId = insertSms(threadId, sms, false);
            if (messageId <= 0) {
                logger.error("failed to store the private sms");
                return;
            }
        }
        // Only a row from the phone store, with a positive id, is removed; its label goes into
        // start times before the delete, so isMessageHandled reports it handled even if the delete
        // throws.
        if (sms.getId() > 0) {
            PsApplication.getStartTimes().put(getHandleLabel(sms.getId(), sms.getBody()), System.currentTimeMillis());
            // A failed delete is only logged: the private copy stays and the broadcast still goes
            // out.
            try {
                sms.markAsRead();
                sms.delete();
            } catch (Exception e) {
                logger.warn("failed to remove the sms from the phone inbox: " + e.getMessage());
            }
        }
        if (isNew) {
            // With alerts off a notification is still posted, but under the default texts instead
            // of the contact's spoof name and message.
            if (AppSettings.getInstance(context).isAlertEnabled()) {
                showNewMessageNotification(contact);
            } else {
                showDefaultNotification(context);
            }
        }
        // Restricted to this package; carries the id of the stored or found message and its
        // thread.
        Intent intent = new Intent("welvelix.sms.receivestatus").setPackage(context.getPackageName());
        intent.putExtra("bundle_sms_id", messageId);
        intent.putExtra("bundle_sms_thread_id", threadId);
        context.sendBroadcast(intent);
    }

    public void saveNewSms(ConciseContact contact, SystemSms sms) {
        hidePrivateMessage(contact, sms);
    }

    // MMS parts

    private List<MmsAttachment> queryAttachments(String selection, long id) {
        List<MmsAttachment> attachments = new ArrayList<MmsAttachment>();
        Cursor cursor = resolver.query(BaseMmsProvider.PART_URI, new String[] {"_data", "ct"},
                selection + " AND _data IS NOT NULL", new String[] {String.valueOf(id)}, "mid, seq");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                attachments.add(new MmsAttachment(cursor.getString(0), cursor.getString(1)));
            }
            cursor.close();
        }
        return attachments;
    }

    /** The media files of a thread's MMS. */
    public List<MmsAttachment> getThreadAttachments(long threadId) {
        // The subquery over the pdu table selects every MMS of the thread.
        return queryAttachments("mid IN (SELECT _id FROM pdu WHERE thread_id = ?)", threadId);
    }

    public List<MmsAttachment> getMessageAttachments(long messageId) {
        return queryAttachments("mid = ?", messageId);
    }

    /** Other apps that receive SMS and so may show a private contact's messages. */
    public List<ResolveInfo> queryMessageApps() {
        List<ResolveInfo> apps = new ArrayList<ResolveInfo>();
        Set<String> packages = new HashSet<String>();
        // Seeded with this app and the companion package so that add returns false for them and
        // they never enter the list; the same set keeps only the first receiver of a package with
        // several.
        packages.add(context.getPackageName());
        packages.add("com.welvelix.message");
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(
                new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION), 0)) {
            if (packages.add(info.activityInfo.packageName)) {
                apps.add(info);
            }
        }
        return apps;
    }

    // Notifications

    /** The new-message alert, under the contact's spoof name and message. */
    public void showNewMessageNotification(ConciseContact contact) {
        // A null contact, or a getContact that returns null, falls back to the default texts.
        Contact spoof = contact == null ? null : new ContactDataManager(context).getContact(contact.getContactId());
        showMessageNotification(spoof == null ? null : spoof.getSpoofName(), spoof == null ? null : spoof.getSpoofMessage());
    }

    public void showSmsNotification(ConciseContact contact) {
        showNewMessageNotification(contact);
    }

    /** The new-message alert under the default texts. */
    public void showDefaultNotification(Context context) {
        showMessageNotification(null, null);
    }

    /** Takes the new-message notification away once no private message is unread. */
    public void refreshNotification(Context context) {
        if (!hasNewMessages()) {
            // Only the message notification is cancelled; the warning notification stays.
            notificationManager().cancel(NOTIFICATION_ID);
        }
    }

    public void showWarningNotification(String title, String content) {
        post(WARNING_NOTIFICATION_ID, title, content);
    }

    private void showMessageNotification(String spoofName, String spoofMessage) {
        post(NOTIFICATION_ID, ContactDataManager.getFromNameOrDefault(context, spoofName),
                ContactDataManager.getMessagesNameOrDefault(context, spoofMessage));
        AppSettings settings = AppSettings.getInstance(context);
        // Following the system plays the default notification sound and skips the app's own
        // vibration; otherwise a muted setting or an empty audio URI means no sound.
        boolean followSystem = AppPrefs.isAlertFollowSystem(context);
        String audio = settings.getAlertAudioUri();
        Uri sound = followSystem ? Settings.System.DEFAULT_NOTIFICATION_URI
                : settings.isAlertAudioMuted() || TextUtils.isEmpty(audio) ? null : Uri.parse(audio);
        // Failures of sound or vibration are logged and not thrown; the notification has already
        // been posted by then.
        try {
            Ringtone ringtone = sound == null ? null : RingtoneManager.getRingtone(context, sound);
            if (ringtone != null) {
                ringtone.play();
            }
            if (!followSystem && settings.isVibrationAlertEnabled()) {
                ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
            }
        } catch (RuntimeException e) {
            logger.warn("alert failed: " + e.getMessage());
        }
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A notification that opens the lock screen; its sound and vibration are played by the caller. */
    private void post(int id, String title, String text) {
        NotificationManager manager = notificationManager();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    ContactDataManager.getMessagesNameOrDefault(context, null), NotificationManager.IMPORTANCE_DEFAULT);
            // The channel is silent, so the only sound heard is the ringtone that
            // showMessageNotification plays.
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        int type = AppSettings.getInstance(context).getNotificationIconType();
        // A tap opens LockingActivity in a new task.
        Intent intent = new Intent(context, LockingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // An icon type out of range falls back to the first icon.
        builder.setSmallIcon(NOTIFICATION_ICONS[type >= 0 && type < NOTIFICATION_ICONS.length ? type : 0])
                .setContentTitle(title).setContentText(text).setAutoCancel(true).setWhen(System.currentTimeMillis())
                .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE));
        manager.notify(id, builder.build());
    }
}
