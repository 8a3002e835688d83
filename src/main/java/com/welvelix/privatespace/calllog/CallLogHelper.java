/*
 * Adds to the private call-log store the sweep over the phone's call log. takePrivateCalls reads
 * every phone row and looks up its number with ContactDataManager. For each match it either copies
 * the call into the private table through addCall or only notes the row id. All noted rows are
 * then removed from the phone's log in a single delete. importPrivateCalls and clearPrivateCalls
 * are the two modes of that sweep, and privateType maps phone call types onto the private log's
 * codes.
 */
package com.welvelix.privatespace.calllog;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.TextUtils;

import com.welvelix.privatespace.calllog.model.CallLogRecord;
import com.welvelix.privatespace.contact.ContactDataManager;
import com.welvelix.privatespace.contact.model.ConciseContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The private call log together with the phone's call log (CallLog.Calls) it takes calls from.
 */
public class CallLogHelper extends CallLogStore {

    /**
     * Action of the broadcast CallLogMonitor sends after calls were moved, so screens showing the
     * private log can reload.
     */
    public static final String ACTION_CALL_LOG_CHANGED = "welvelix.intent.action.CALL_LOG_CHANGED";

    /**
     * Column order matters: takePrivateCalls reads by index, 0 id, 1 number, 2 date, 3 duration, 4
     * type, 5 new.
     */
    private static final String[] PHONE_COLUMNS = {CallLog.Calls._ID, CallLog.Calls.NUMBER,
            CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.NEW};

    public CallLogHelper(Context context) {
        super(context);
    }

    /**
     * Moves the calls with private contacts from the phone's call log into the private one; a
     * missed call the phone still marks new stays new. Returns the number of calls moved.
     */
    public int importPrivateCalls() {
        return takePrivateCalls(true);
    }

    /** Deletes the calls with private contacts from the phone's call log. */
    public int clearPrivateCalls() {
        return takePrivateCalls(false);
    }

    /**
     * The phone's types in the private log's terms (1 in, 2 out, 3 missed, 4 blocked, 5 blocked
     * manually): voicemail counts as missed, rejected as blocked manually, answered elsewhere as in.
     */
    static int privateType(int phoneType) {
        // Example: a voicemail row becomes 3 (missed) and a blocked row becomes 4; any type not
        // listed, such as outgoing 2, passes through unchanged.
        switch (phoneType) {
            case CallLog.Calls.VOICEMAIL_TYPE:
                return CallLog.Calls.MISSED_TYPE;
            case CallLog.Calls.BLOCKED_TYPE:
                return 4;
            case CallLog.Calls.ANSWERED_EXTERNALLY_TYPE:
                return CallLog.Calls.INCOMING_TYPE;
            default:
                return phoneType;
        }
    }

    /**
     * With keep true, each matched call is stored before its row is deleted; with false, rows are
     * only deleted. Returns how many phone rows matched, or 0 when the query gives no cursor.
     */
    private int takePrivateCalls(boolean keep) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, PHONE_COLUMNS, null, null, null);
        if (cursor == null) {
            return 0;
        }
        ContactDataManager contacts = new ContactDataManager(context);
        List<String> ids = new ArrayList<String>();
        try {
            while (cursor.moveToNext()) {
                // Rows whose number has no private contact stay in the phone's log untouched.
                ConciseContact contact = contacts.findContact(cursor.getString(1));
                if (contact == null) {
                    continue;
                }
                if (keep) {
                    CallLogRecord record = new CallLogRecord();
                    record.number = cursor.getString(1);
                    record.date = cursor.getLong(2);
                    record.duration = cursor.getLong(3);
                    record.type = privateType(cursor.getInt(4));
                    record.name = contact.getName();
                    record.numberType = contact.getNumberType();
                    // Only a missed call can be new, and only while the phone still flags it as
                    // unseen.
                    record.isNew = record.type == CallLog.Calls.MISSED_TYPE && cursor.getInt(5) == 1;
                    addCall(record);
                }
                ids.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        // One delete for all, so the change it notifies finds nothing left to move.
        if (!ids.isEmpty()) {
            // One placeholder per id, e.g. three ids give "?,?,?", so the ids go in as arguments
            // instead of being written into the SQL.
            String marks = TextUtils.join(",", Collections.nCopies(ids.size(), "?"));
            resolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + " IN (" + marks + ")",
                    ids.toArray(new String[0]));
        }
        return ids.size();
    }
}
