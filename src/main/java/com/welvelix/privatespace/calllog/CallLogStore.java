/*
 * Wraps one SQLite table of private calls behind a static SQLiteOpenHelper shared by every
 * CallLogStore instance; each operation fetches the writable database through getDb. addCall
 * inserts calls, and the query methods list them newest first. updateCallLog relabels the calls of
 * one number. flush clears the new flag of missed calls and hasNewCalls tests it.
 */
package com.welvelix.privatespace.calllog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvelix.privatespace.calllog.model.CallLogRecord;

/**
 * The private call log: the calls with private contacts, kept in the app's own database.
 */
public class CallLogStore {

    private static final String TABLE = "calls";
    /**
     * Shared across instances and guarded by the class lock in getDb.
     */
    private static DbHelper dbHelper;

    protected final Context context;

    public CallLogStore(Context context) {
        // Always the application context, so every instance compares equal in getDb and reuses the
        // one helper.
        this.context = context.getApplicationContext();
    }

    private static class DbHelper extends SQLiteOpenHelper {
        final Context context;

        DbHelper(Context context) {
            super(context, "calllog.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, "
                    + "date INTEGER, duration INTEGER, type INTEGER, name TEXT, display_number_type TEXT, "
                    + "new INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /** One helper, so one connection, for the application. */
    private SQLiteDatabase getDb() {
        synchronized (CallLogStore.class) {
            if (dbHelper == null || dbHelper.context != context) {
                dbHelper = new DbHelper(context);
            }
            return dbHelper.getWritableDatabase();
        }
    }

    public Cursor queryAllCalls() {
        // All columns of every call, newest first.
        return getDb().query(TABLE, null, null, null, null, null, "date DESC");
    }

    public Cursor queryMissedCalls() {
        // Type 3 is missed in the private log's codes, so this lists missed calls newest first.
        return getDb().query(TABLE, null, "type=?", new String[]{"3"}, null, null, "date DESC");
    }

    public long addCall(CallLogRecord record) {
        ContentValues values = new ContentValues();
        values.put("number", record.number);
        values.put("date", record.date);
        values.put("duration", record.duration);
        values.put("type", record.type);
        values.put("name", record.name);
        values.put("display_number_type", record.numberType);
        values.put("new", record.isNew ? 1 : 0);
        // Returns the new row id, or -1 if the insert failed.
        return getDb().insert(TABLE, null, values);
    }

    public void deleteCallLogs(long[] ids) {
        SQLiteDatabase db = getDb();
        // One delete per id; an empty array deletes nothing, and ids not in the table are ignored.
        for (long id : ids) {
            db.delete(TABLE, "_id=?", new String[]{String.valueOf(id)});
        }
    }

    /** Stores the contact name and number label shown for every call of record.number. */
    public void updateCallLog(CallLogRecord record) {
        ContentValues values = new ContentValues();
        values.put("name", record.name);
        values.put("display_number_type", record.numberType);
        // Matches the stored number exactly, so a call saved in another format keeps its old name.
        getDb().update(TABLE, values, "number=?", new String[]{record.number});
    }

    /** Called when the call list is left: the missed calls it showed are no longer new. */
    public void flush() {
        ContentValues values = new ContentValues();
        values.put("new", 0);
        // Only rows still flagged new are touched.
        getDb().update(TABLE, values, "new=?", new String[]{"1"});
    }

    public boolean hasNewCalls() {
        // True when at least one row still has new = 1.
        return DatabaseUtils.queryNumEntries(getDb(), TABLE, "new=?", new String[]{"1"}) > 0;
    }
}
