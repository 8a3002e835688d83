/*
 * Stand-in for the phone's own SMS provider (Android's TelephonyProvider: content://sms and
 * content://mms-sms), which Robolectric does not have. A plain SQLite-backed ContentProvider for
 * just the URIs and columns the app uses: sms, sms/#, sms/inbox|sent|draft|outbox (a box sets
 * "type"), mms-sms/conversations (the threads table, also with ?simple=true), mms-sms/threadID
 * and mms-sms/canonical-addresses. Tests and the start register it for both authorities, e.g.
 * Robolectric.buildContentProvider(TelephonyProviderStub.class).create("sms;mms-sms").
 */
package com.welvelix.hoststub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.List;
import java.util.TreeSet;

public class TelephonyProviderStub extends ContentProvider {
    private static final int SMS = 0, SMS_ID = 1, INBOX = 2, SENT = 3, DRAFT = 4, OUTBOX = 5;
    private static final int CONVERSATIONS = 10, THREAD_ID = 11, CANONICAL_ADDRESSES = 12;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("sms", null, SMS);
        MATCHER.addURI("sms", "#", SMS_ID);
        MATCHER.addURI("sms", "inbox", INBOX);
        MATCHER.addURI("sms", "sent", SENT);
        MATCHER.addURI("sms", "draft", DRAFT);
        MATCHER.addURI("sms", "outbox", OUTBOX);
        MATCHER.addURI("mms-sms", "conversations", CONVERSATIONS);
        MATCHER.addURI("mms-sms", "threadID", THREAD_ID);
        MATCHER.addURI("mms-sms", "canonical-addresses", CANONICAL_ADDRESSES);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "telephony-stub.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, "
                        + "person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, "
                        + "read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, "
                        + "subject TEXT, body TEXT, service_center TEXT)");
                db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0, "
                        + "message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, "
                        + "snippet_cs INTEGER DEFAULT 0, read INTEGER DEFAULT 1)");
                db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The real provider answers MIME types for SMS URIs; here every URI gives null.
        return null;
    }

    /** {table, selection, args} for a URI, or null. */
    private static Object[] target(Uri uri, String selection, String[] args) {
        int match = MATCHER.match(uri);
        String extra = null;
        String value = null;
        if (match == SMS_ID) {
            extra = "_id = ?";
            value = uri.getLastPathSegment();
        } else if (match >= INBOX && match <= OUTBOX) {
            extra = "type = ?";
            value = String.valueOf(match - 1);
        }
        if (extra != null) {
            selection = TextUtils.isEmpty(selection) ? extra : "(" + selection + ") AND " + extra;
            String[] all = new String[(args == null ? 0 : args.length) + 1];
            if (args != null) {
                System.arraycopy(args, 0, all, 0, args.length);
            }
            all[all.length - 1] = value;
            args = all;
        }
        String table = match >= SMS && match <= OUTBOX ? "sms" : match == CONVERSATIONS ? "threads"
                : match == CANONICAL_ADDRESSES ? "canonical_addresses" : null;
        return table == null ? null : new Object[] {table, selection, args};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (MATCHER.match(uri) == THREAD_ID) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            cursor.addRow(new Object[] {getThreadId(db, uri.getQueryParameters("recipient"))});
            return cursor;
        }
        Object[] target = target(uri, selection, args);
        if (target == null) {
            return null;
        }
        Cursor cursor = db.query((String) target[0], projection, (String) target[1], (String[]) target[2], null, null,
                sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    private long getThreadId(SQLiteDatabase db, List<String> recipients) {
        TreeSet<Long> ids = new TreeSet<Long>();
        for (String recipient : recipients) {
            long id = -1;
            Cursor cursor = db.query("canonical_addresses", new String[] {"_id", "address"}, null, null, null, null, null);
            while (id < 0 && cursor.moveToNext()) {
                if (recipient.equals(cursor.getString(1)) || PhoneNumberUtils.compare(recipient, cursor.getString(1))) {
                    id = cursor.getLong(0);
                }
            }
            cursor.close();
            if (id < 0) {
                ContentValues values = new ContentValues();
                values.put("address", recipient);
                id = db.insert("canonical_addresses", null, values);
            }
            ids.add(id);
        }
        String recipientIds = TextUtils.join(" ", ids);
        Cursor cursor = db.query("threads", new String[] {"_id"}, "recipient_ids = ?", new String[] {recipientIds},
                null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("recipient_ids", recipientIds);
        values.put("date", System.currentTimeMillis());
        return db.insert("threads", null, values);
    }

    /** Recounts every thread, as the real provider does after each change; prune drops empty ones. */
    private void updateThreads(SQLiteDatabase db, boolean prune) {
        db.execSQL("UPDATE threads SET message_count = (SELECT COUNT(*) FROM sms WHERE thread_id = threads._id), "
                + "date = IFNULL((SELECT MAX(date) FROM sms WHERE thread_id = threads._id), date), "
                + "snippet = (SELECT body FROM sms WHERE thread_id = threads._id ORDER BY date DESC LIMIT 1), "
                + "read = (SELECT COUNT(*) FROM sms WHERE thread_id = threads._id AND read = 0) = 0");
        if (prune) {
            db.delete("threads", "message_count = 0", null);
        }
        getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms/conversations"), null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != SMS && (match < INBOX || match > OUTBOX)) {
            return null;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        values = new ContentValues(values);
        // A plain sms insert without type leaves type empty here, where the real provider files it
        // in the inbox.
        if (match != SMS) {
            values.put("type", match - 1);
        }
        if (!values.containsKey("date")) {
            values.put("date", System.currentTimeMillis());
        }
        if (!values.containsKey("thread_id") && values.getAsString("address") != null) {
            values.put("thread_id", getThreadId(db, java.util.Collections.singletonList(values.getAsString("address"))));
        }
        long id = db.insert("sms", null, values);
        updateThreads(db, false);
        Uri inserted = ContentUris.withAppendedId(Uri.parse("content://sms"), id);
        getContext().getContentResolver().notifyChange(inserted, null);
        return inserted;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        Object[] target = target(uri, selection, args);
        // Only sms URIs delete anything here; the real provider also deletes messages through
        // mms-sms conversations.
        if (target == null || !"sms".equals(target[0])) {
            return 0;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = db.delete("sms", (String) target[1], (String[]) target[2]);
        updateThreads(db, true);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        Object[] target = target(uri, selection, args);
        if (target == null || !"sms".equals(target[0])) {
            return 0;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = db.update("sms", values, (String) target[1], (String[]) target[2]);
        updateThreads(db, false);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
