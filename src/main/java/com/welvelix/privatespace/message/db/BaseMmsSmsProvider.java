/*
 * Serves the private message database to content resolvers. query picks a table or subquery for
 * the matched URI and runs it through SQLiteQueryBuilder, while insert, update and delete write
 * only the sms table, and delete can also clear a whole thread. A thread is keyed by the sorted,
 * space-separated ids of its recipients' canonical addresses. getThreadId and getAddressId find or
 * create that key on the SMS insert path and for threadID queries. Every write notifies
 * CONTENT_URI, which every returned table cursor watches, so any change refreshes all open lists.
 */
package com.welvelix.privatespace.message.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.welvelix.privatespace.message.MessageManager;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * The private conversations and SMS (the AOSP MmsSmsProvider and SmsProvider in one):
 * conversations (one row a thread, with counts and snippet), conversations/# (the SMS and MMS of
 * a thread, newest "limit" rows oldest first), sms, sms/#, threadID?recipient=..[&create=false]
 * and canonical-addresses.
 */
public class BaseMmsSmsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.welvelix.privatespacefree.mms-sms";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri CONVERSATIONS_URI = Uri.withAppendedPath(CONTENT_URI, "conversations");
    public static final Uri SMS_URI = Uri.withAppendedPath(CONTENT_URI, "sms");
    public static final Uri THREAD_ID_URI = Uri.withAppendedPath(CONTENT_URI, "threadID");
    public static final Uri CANONICAL_ADDRESSES_URI = Uri.withAppendedPath(CONTENT_URI, "canonical-addresses");

    public static final int CONVERSATIONS = 1;
    public static final int CONVERSATION_MESSAGES = 2;
    public static final int SMS_ID = 3;
    public static final int SMS = 4;
    public static final int THREAD_ID = 5;
    public static final int CANONICAL_ADDRESSES = 6;
    public static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "conversations", CONVERSATIONS);
        URI_MATCHER.addURI(AUTHORITY, "conversations/#", CONVERSATION_MESSAGES);
        // "#" matches numeric segments only, so a URI such as sms/abc is NO_MATCH, and every
        // method treats it as unknown.
        URI_MATCHER.addURI(AUTHORITY, "sms/#", SMS_ID);
        URI_MATCHER.addURI(AUTHORITY, "sms", SMS);
        URI_MATCHER.addURI(AUTHORITY, "threadID", THREAD_ID);
        URI_MATCHER.addURI(AUTHORITY, "canonical-addresses", CANONICAL_ADDRESSES);
    }

    /**
     * The LEFT JOIN keeps a thread with no messages, giving it count 0 and its own date. SUM over
     * a comparison counts the rows where it holds, and IFNULL turns the NULL sum of an empty group
     * into 0. IFNULL(m.type, m.msg_box) reads the box of either kind, because the messages view
     * leaves the other column NULL, and box 5 counts as an error. The snippet is the newest
     * message's body, or its subject for an MMS, whose body is NULL.
     */
    private static final String THREADS = "(SELECT t._id AS _id, t.recipient_ids AS recipient_ids, "
            + "IFNULL(MAX(m.date), t.date) AS date, COUNT(m._id) AS message_count, "
            + "IFNULL(SUM(m.read = 0), 0) AS unread_count, IFNULL(SUM(IFNULL(m.type, m.msg_box) = 5), 0) AS error_count, "
            + "IFNULL(SUM(m.transport_type = 'mms'), 0) AS mms_count, (SELECT IFNULL(body, sub) FROM messages "
            + "WHERE thread_id = t._id ORDER BY date DESC LIMIT 1) AS snippet "
            + "FROM threads t LEFT JOIN messages m ON m.thread_id = t._id GROUP BY t._id)";

    private MmsSmsDatabaseHelper helper;

    @Override
    public boolean onCreate() {
        helper = MmsSmsDatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * The caller's selection is put in parentheses so an OR inside it cannot swallow the added
     * clause: and("read = 0 OR type = 5", "_id = ?") gives "(read = 0 OR type = 5) AND _id = ?". A
     * null or empty selection gives the clause alone.
     */
    static String and(String selection, String clause) {
        return TextUtils.isEmpty(selection) ? clause : "(" + selection + ") AND " + clause;
    }

    /**
     * Appends more after first and treats a null first as empty: args({"0"}, "12") gives {"0",
     * "12"}. This order matches and(), whose added ? comes after the caller's placeholders.
     */
    static String[] args(String[] first, String... more) {
        String[] all = Arrays.copyOf(first == null ? new String[0] : first, (first == null ? 0 : first.length) + more.length);
        System.arraycopy(more, 0, all, all.length - more.length, more.length);
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The database is opened writable even for reads, because a threadID query may insert
        // threads and addresses.
        SQLiteDatabase db = helper.getWritableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch (URI_MATCHER.match(uri)) {
        case CONVERSATIONS:
            builder.setTables(THREADS);
            sortOrder = sortOrder == null ? "date DESC" : sortOrder;
            break;
        case CONVERSATION_MESSAGES:
            String limit = uri.getQueryParameter("limit");
            // The inner query keeps the newest rows, up to limit, and the default ASC sort below
            // shows them oldest first. Its placeholders sit in FROM, before any WHERE, so their
            // arguments must come first: conversations/12?limit=50 with a caller argument "1"
            // binds {"12", "50", "1"}.
            builder.setTables("(SELECT * FROM messages WHERE thread_id = ? ORDER BY date DESC"
                    + (limit == null ? ")" : " LIMIT ?)"));
            String[] head = limit == null ? new String[] {uri.getLastPathSegment()}
                    : new String[] {uri.getLastPathSegment(), limit};
            selectionArgs = args(head, selectionArgs == null ? new String[0] : selectionArgs);
            sortOrder = sortOrder == null ? "date ASC" : sortOrder;
            break;
        case SMS_ID:
            selection = and(selection, "_id = ?");
            selectionArgs = args(selectionArgs, uri.getLastPathSegment());
            // falls through
        case SMS:
            builder.setTables("sms");
            break;
        case CANONICAL_ADDRESSES:
            builder.setTables("canonical_addresses");
            break;
        case THREAD_ID:
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            // create is on unless the parameter is exactly "false". The one-row cursor holds -1
            // when no thread matches, and it watches no URI.
            cursor.addRow(new Object[] {getThreadId(db, uri.getQueryParameters("recipient"),
                    !"false".equals(uri.getQueryParameter("create")))});
            return cursor;
        default:
            // An unmatched URI gives a null cursor, not an exception.
            return null;
        }
        Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return cursor;
    }

    /**
     * The thread of exactly these recipients; a new one (with its canonical addresses) when
     * create is set, otherwise -1 when there is none.
     */
    private long getThreadId(SQLiteDatabase db, List<String> recipients, boolean create) {
        TreeSet<Long> addressIds = new TreeSet<Long>();
        for (String recipient : recipients) {
            // One address that is missing, or that could not be stored, makes the whole set
            // unmatched, so a thread is never returned for only some of the recipients.
            long addressId = getAddressId(db, recipient, create);
            if (addressId <= 0) {
                return -1;
            }
            addressIds.add(addressId);
        }
        if (addressIds.isEmpty()) {
            return -1;
        }
        // TreeSet sorts the ids and drops repeats, so the key is the same in any order: recipients
        // resolving to 7, 3 and 7 give "3 7".
        String recipientIds = TextUtils.join(" ", addressIds);
        Cursor cursor = db.query("threads", new String[] {"_id"}, "recipient_ids = ?", new String[] {recipientIds},
                null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        if (!create) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put("recipient_ids", recipientIds);
        values.put("date", System.currentTimeMillis());
        return db.insert("threads", null, values);
    }

    private long getAddressId(SQLiteDatabase db, String address, boolean create) {
        // Several addresses can share a min_match key, because e-mail is lowercased and phone
        // numbers are shortened by PhoneNumberUtils. Each candidate is therefore confirmed with
        // MessageManager.isSameAddress, and the first confirmed row wins.
        String minMatch = address.contains("@") ? address.toLowerCase() : PhoneNumberUtils.toCallerIDMinMatch(address);
        Cursor cursor = db.query("canonical_addresses", new String[] {"_id", "address"}, "min_match = ?",
                new String[] {minMatch}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                if (MessageManager.isSameAddress(address, cursor.getString(1))) {
                    return cursor.getLong(0);
                }
            }
        } finally {
            cursor.close();
        }
        if (!create) {
            return -1;
        }
        ContentValues values = new ContentValues();
        // The address is stored as given; only min_match is normalized.
        values.put("address", address);
        values.put("min_match", minMatch);
        return db.insert("canonical_addresses", null, values);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (URI_MATCHER.match(uri) != SMS) {
            return null;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        // A thread_id supplied by the caller is kept. Without one, the thread of the single
        // address is found or created. With neither, the row is stored with no thread_id.
        if (!values.containsKey("thread_id") && values.getAsString("address") != null) {
            values.put("thread_id", getThreadId(db, Arrays.asList(values.getAsString("address")), true));
        }
        long id = db.insert("sms", null, values);
        // SQLiteDatabase.insert returns -1 on failure, which is reported as a null URI with no
        // notification.
        if (id <= 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return ContentUris.withAppendedId(SMS_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (URI_MATCHER.match(uri)) {
        case CONVERSATION_MESSAGES:
            String[] threadArgs = new String[] {uri.getLastPathSegment()};
            // The selection is ignored here. count is the deleted SMS rows plus what
            // BaseMmsProvider.deletePdus returns, and the thread row is removed without being
            // counted. Canonical addresses stay so other threads can reuse them.
            count = db.delete("sms", "thread_id = ?", threadArgs)
                    + BaseMmsProvider.deletePdus(db, "thread_id = ?", threadArgs);
            db.delete("threads", "_id = ?", threadArgs);
            break;
        case SMS_ID:
            count = db.delete("sms", and(selection, "_id = ?"), args(selectionArgs, uri.getLastPathSegment()));
            break;
        case SMS:
            count = db.delete("sms", selection, selectionArgs);
            break;
        default:
            // An unmatched URI changes nothing and sends no notification.
            return 0;
        }
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = URI_MATCHER.match(uri);
        if (match == SMS_ID) {
            selection = and(selection, "_id = ?");
            selectionArgs = args(selectionArgs, uri.getLastPathSegment());
        } else if (match != SMS) {
            return 0;
        }
        int count = helper.getWritableDatabase().update("sms", values, selection, selectionArgs);
        // The notification is sent even when no row matched.
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return count;
    }
}
