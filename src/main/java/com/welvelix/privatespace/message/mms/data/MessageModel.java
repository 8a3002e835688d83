/*
 * Turns one cursor row into a plain object. The transport_type column decides whether the SMS
 * columns (body, type) or the MMS columns (sub, msg_box) are read. For an MMS, the stored message
 * is loaded through h, its body becomes a SlideshowModel, and the slideshow text becomes body.
 * Columns absent from the row read as null or 0.
 */
package com.welvelix.privatespace.message.mms.data;

import android.b.a.a.a.h;
import android.b.a.a.a.v;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.welvelix.privatespace.message.mms.model.SlideshowModel;

/**
 * One row of a conversation, SMS or MMS, read from MessageManager.queryMessages: columns _id, date
 * (ms), address, body and type (the SMS box) for an SMS; transport_type "mms" with _id, date, sub
 * and msg_box for an MMS, whose text and parts are read from the private MMS store.
 */
public class MessageModel {
    public long msgId;
    public String body;
    public String subject;
    public SlideshowModel slideshow;
    public Uri messageUri;
    public long date;
    public String address;
    /** The box: 1 inbox, 2 sent, 3 draft, 4 outbox, 5 failed, 6 queued. */
    public int box;
    private boolean sms = true;

    public static MessageModel fromCursor(Context context, Cursor cursor) {
        MessageModel model = new MessageModel();
        // Only _id is required; its absence throws.
        model.msgId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        model.date = getLong(cursor, "date");
        model.address = getString(cursor, "address");
        // A row without a transport_type column is read as an SMS.
        model.sms = !"mms".equals(getString(cursor, "transport_type"));
        if (model.sms) {
            model.body = getString(cursor, "body");
            model.box = (int) getLong(cursor, "type");
        } else {
            model.subject = getString(cursor, "sub");
            model.box = (int) getLong(cursor, "msg_box");
            model.messageUri = ContentUris.withAppendedId(h.MMS_URI, model.msgId);
            try {
                v pdu = h.getPduPersister(context).load(model.messageUri);
                model.slideshow = SlideshowModel.fromParts(context, pdu.getBody());
                model.body = model.slideshow.getText();
            } catch (android.b.a.a.c e) {
                model.body = null;
            }
        }
        return model;
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column gives null rather than an exception, so rows from tables that lack a
        // column still load.
        return index < 0 ? null : cursor.getString(index);
    }

    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getLong(index);
    }

    public boolean isSms() {
        return sms;
    }

    public boolean isFailed() {
        return box == Telephony.Sms.MESSAGE_TYPE_FAILED;
    }

    /** Received rather than sent or written here. */
    public boolean isIncoming() {
        return box == Telephony.Sms.MESSAGE_TYPE_INBOX;
    }
}
