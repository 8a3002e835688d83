package com.welvelix.privatespace.message.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The private MMS store (the AOSP MmsProvider in its plain form): "" and inbox, sent, drafts,
 * outbox (pdu rows, date in ms; a box URI sets msg_box), # (one message), part and #/part, part/#
 * (a part: text in "text", other data in the file named by _data, which openFile opens; deleting
 * a part or message deletes its files).
 */
public class BaseMmsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.welvelix.privatespacefree.mms";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri PART_URI = Uri.withAppendedPath(CONTENT_URI, "part");

    private static final int ALL = 0;
    private static final int INBOX = 1;
    private static final int SENT = 2;
    private static final int DRAFTS = 3;
    private static final int OUTBOX = 4;
    private static final int MSG_ID = 5;
    private static final int MSG_PARTS = 6;
    private static final int PARTS = 7;
    private static final int PART_ID = 8;
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, null, ALL);
        URI_MATCHER.addURI(AUTHORITY, "inbox", INBOX);
        URI_MATCHER.addURI(AUTHORITY, "sent", SENT);
        URI_MATCHER.addURI(AUTHORITY, "drafts", DRAFTS);
        URI_MATCHER.addURI(AUTHORITY, "outbox", OUTBOX);
        URI_MATCHER.addURI(AUTHORITY, "#", MSG_ID);
        URI_MATCHER.addURI(AUTHORITY, "#/part", MSG_PARTS);
        URI_MATCHER.addURI(AUTHORITY, "part", PARTS);
        URI_MATCHER.addURI(AUTHORITY, "part/#", PART_ID);
    }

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
     * Table, selection and arguments for a URI: {table, selection, args...}.
     */
    private static Object[] target(Uri uri, String selection, String[] selectionArgs) {
        int match = URI_MATCHER.match(uri);
        String id = match == PART_ID ? uri.getLastPathSegment()
                : uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        switch (match) {
        case ALL:
            return new Object[] {"pdu", selection, selectionArgs};
        case INBOX:
        case SENT:
        case DRAFTS:
        case OUTBOX:
            return new Object[] {"pdu", BaseMmsSmsProvider.and(selection, "msg_box = ?"),
                    BaseMmsSmsProvider.args(selectionArgs, String.valueOf(match))};
        case MSG_ID:
        case PART_ID:
            return new Object[] {match == MSG_ID ? "pdu" : "part", BaseMmsSmsProvider.and(selection, "_id = ?"),
                    BaseMmsSmsProvider.args(selectionArgs, id)};
        case MSG_PARTS:
            return new Object[] {"part", BaseMmsSmsProvider.and(selection, "mid = ?"),
                    BaseMmsSmsProvider.args(selectionArgs, id)};
        case PARTS:
            return new Object[] {"part", selection, selectionArgs};
        default:
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Object[] target = target(uri, selection, selectionArgs);
        if (target == null) {
            return null;
        }
        Cursor cursor = helper.getWritableDatabase().query((String) target[0], projection, (String) target[1],
                (String[]) target[2], null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = URI_MATCHER.match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        values = new ContentValues(values);
        String table;
        Uri base;
        if (match == MSG_PARTS || match == PARTS) {
            table = "part";
            base = PART_URI;
            if (match == MSG_PARTS) {
                values.put("mid", uri.getPathSegments().get(0));
            }
        } else if (match >= ALL && match <= OUTBOX) {
            table = "pdu";
            base = CONTENT_URI;
            if (match != ALL) {
                values.put("msg_box", match);
            }
            if (!values.containsKey("date")) {
                values.put("date", System.currentTimeMillis());
            }
        } else {
            return null;
        }
        long id = db.insert(table, null, values);
        if (id <= 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return ContentUris.withAppendedId(base, id);
    }

    /**
     * Deletes the matching pdu rows with their parts (and part files).
     */
    static int deletePdus(SQLiteDatabase db, String selection, String[] selectionArgs) {
        String pdus = "SELECT _id FROM pdu" + (selection == null ? "" : " WHERE " + selection);
        deletePartFiles(db, "mid IN (" + pdus + ")", selectionArgs);
        db.delete("part", "mid IN (" + pdus + ")", selectionArgs);
        return db.delete("pdu", selection, selectionArgs);
    }

    private static void deletePartFiles(SQLiteDatabase db, String selection, String[] selectionArgs) {
        Cursor cursor = db.query("part", new String[] {"_data"}, BaseMmsSmsProvider.and(selection, "_data IS NOT NULL"),
                selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Object[] target = target(uri, selection, selectionArgs);
        if (target == null) {
            return 0;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        if ("pdu".equals(target[0])) {
            count = deletePdus(db, (String) target[1], (String[]) target[2]);
        } else {
            if ("part".equals(target[0])) {
                deletePartFiles(db, (String) target[1], (String[]) target[2]);
            }
            count = db.delete((String) target[0], (String) target[1], (String[]) target[2]);
        }
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Object[] target = target(uri, selection, selectionArgs);
        if (target == null) {
            return 0;
        }
        int count = helper.getWritableDatabase().update((String) target[0], values, (String) target[1],
                (String[]) target[2]);
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor cursor = URI_MATCHER.match(uri) != PART_ID ? null : query(uri, new String[] {"_data"}, null, null, null);
        String path = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }
}
