package com.welvelix.privatespace.message;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * One SMS: either parsed from the PDUs of an incoming broadcast (no phone row, id -1) or a row of
 * the phone's SMS store, which markAsRead and delete act on.
 */
public class SystemSms {
    private final Context context;
    private final String address;
    private final String body;
    private final long timestamp;
    private final int unread;
    private final long id;
    private final int type;

    public SystemSms(Context context, SmsMessage[] pdus, long timestamp, int type) {
        this(context, pdus[0].getDisplayOriginatingAddress(), joinBodies(pdus), timestamp, -1, 1, -1, 0, type, null);
    }

    /** A row of the phone's store; its thread id, status and subject are not needed here. */
    public SystemSms(Context context, String address, String body, long date, long threadId, int unread, long id,
            int status, int type, String subject) {
        this.context = context;
        this.address = address;
        this.body = body;
        this.timestamp = date;
        this.unread = unread;
        this.id = id;
        this.type = type;
    }

    private static String joinBodies(SmsMessage[] pdus) {
        StringBuilder body = new StringBuilder();
        for (SmsMessage pdu : pdus) {
            if (pdu.getDisplayMessageBody() != null) {
                body.append(pdu.getDisplayMessageBody());
            }
        }
        return body.toString();
    }

    public String getAddress() {
        return address;
    }

    public String getOriginatingAddress() {
        return getAddress();
    }

    public String getBody() {
        return body;
    }

    public String getMessageBody() {
        return getBody();
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** The id of the row in the phone's SMS store, -1 for a parsed one. */
    public long getId() {
        return id;
    }

    public long getSystemSmsId() {
        return getId();
    }

    public int getMessageType() {
        return type;
    }

    boolean isUnread() {
        return unread != 0;
    }

    public void markAsRead() {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.READ, 1);
        values.put(Telephony.Sms.SEEN, 1);
        context.getContentResolver().update(ContentUris.withAppendedId(SmsPduParser.SMS_URI, id), values, null, null);
    }

    /** Removes the row from the phone's SMS store. */
    public void delete() {
        context.getContentResolver().delete(ContentUris.withAppendedId(SmsPduParser.SMS_URI, id), null, null);
    }
}
