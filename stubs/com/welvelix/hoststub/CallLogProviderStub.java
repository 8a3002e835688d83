/*
 * Stand-in for the phone's call log, the Android host's CallLog provider (authority "call_log",
 * CallLog.Calls.CONTENT_URI = content://call_log/calls), which Robolectric does not provide: a
 * plain SQLite-backed provider (in memory) with the columns the app uses. Tests and the start
 * register it with Robolectric.setupContentProvider(CallLogProviderStub.class, CallLog.AUTHORITY).
 */
package com.welvelix.hoststub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

public class CallLogProviderStub extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, "
                + "duration INTEGER, type INTEGER, new INTEGER DEFAULT 1, name TEXT, numbertype INTEGER, "
                + "numberlabel TEXT)");
        return true;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Here, in update and in delete the path is unused, so calls/5 reaches every matching row;
        // the real provider keeps to row 5.
        Cursor cursor = db.query("calls", projection, selection, selectionArgs, null, null,
                sortOrder == null ? CallLog.Calls.DEFAULT_SORT_ORDER : sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("calls", null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update("calls", values, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete("calls", selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Always the list type, where the real provider answers CONTENT_ITEM_TYPE for calls/#.
        return CallLog.Calls.CONTENT_TYPE;
    }
}
