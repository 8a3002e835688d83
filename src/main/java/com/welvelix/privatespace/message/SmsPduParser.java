package com.welvelix.privatespace.message;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's SMS store: its URIs, the PDUs of an incoming SMS broadcast, its threads and the SMS
 * of given numbers.
 */
public class SmsPduParser {
    public static final Uri SMS_URI = Telephony.Sms.CONTENT_URI;
    public static final Uri INBOX_URI = Telephony.Sms.Inbox.CONTENT_URI;

    /** The messages in the "pdus" extra (in the "format" one), or null when there are none. */
    public static SmsMessage[] parseMessages(Intent intent) {
        Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
        if (pdus == null || pdus.length == 0) {
            return null;
        }
        SmsMessage[] messages = new SmsMessage[pdus.length];
        for (int i = 0; i < pdus.length; i++) {
            messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i], intent.getStringExtra("format"));
        }
        return messages;
    }

    /** The phone's threads: _id, message_count, date, snippet, snippet_cs, recipient_ids. */
    public static Cursor queryConversations(Context context) {
        return context.getContentResolver().query(
                Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build(),
                new String[] {"_id", "message_count", "date", "snippet", "snippet_cs", "recipient_ids"}, null, null,
                "date DESC");
    }

    /** The phone's SMS (drafts left out) with any of these numbers, oldest first. */
    static List<SystemSms> querySystemSms(Context context, List<String> numbers) {
        List<SystemSms> messages = new ArrayList<SystemSms>();
        Cursor cursor = context.getContentResolver().query(SMS_URI,
                new String[] {"_id", "thread_id", "address", "date", "body", "type", "read"}, "type <> ?",
                new String[] {String.valueOf(Telephony.Sms.MESSAGE_TYPE_DRAFT)}, "date ASC");
        if (cursor == null) {
            return messages;
        }
        while (cursor.moveToNext()) {
            String address = cursor.getString(2);
            for (String number : numbers) {
                if (address != null && number != null && MessageManager.isSameAddress(number, address)) {
                    messages.add(new SystemSms(context, address, cursor.getString(4), cursor.getLong(3),
                            cursor.getLong(1), cursor.getInt(6) == 0 ? 1 : 0, cursor.getLong(0), 0, cursor.getInt(5),
                            null));
                    break;
                }
            }
        }
        cursor.close();
        return messages;
    }
}
