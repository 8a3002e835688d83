/*
 * Creates the private database schema once, at version 1, and gives every provider the same helper
 * for an application context. threads stores recipient_ids in the key form the provider builds.
 * sms and pdu hold the two message kinds, part holds MMS parts by mid, and the messages view
 * merges SMS and MMS for the conversation queries.
 */
package com.welvelix.privatespace.message.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The private SMS/MMS database shared by BaseMmsProvider and BaseMmsSmsProvider: the AOSP
 * mmssms.db tables in a trimmed form, all dates in milliseconds. The "messages" view joins SMS
 * (box in "type") and MMS (box in "msg_box"), leaving drafts out.
 */
public class MmsSmsDatabaseHelper extends SQLiteOpenHelper {
    private static MmsSmsDatabaseHelper instance;
    private final Context context;

    private MmsSmsDatabaseHelper(Context context) {
        super(context, "mmssms.db", null, 1);
        this.context = context;
    }

    static synchronized MmsSmsDatabaseHelper getInstance(Context context) {
        // A caller with a different application context replaces the shared instance; otherwise
        // every provider reuses one helper and its one open database.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new MmsSmsDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps the ids of deleted threads from being reused, so a stale thread id
        // cannot point at a new conversation.
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_ids TEXT, date INTEGER DEFAULT 0)");
        CanonicalAddressesTable canonicalAddresses = new CanonicalAddressesTable();
        canonicalAddresses.createTable(db);
        canonicalAddresses.initTable(db);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, "
                + "date INTEGER, date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, "
                + "type INTEGER, body TEXT)");
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER, "
                + "date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, "
                + "m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, "
                + "v INTEGER, m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER, "
                + "tr_id TEXT, retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER, read_status INTEGER, "
                + "ct_cls INTEGER, resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0, "
                + "sub_id INTEGER DEFAULT -1, creator TEXT, text_only INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0, "
                + "ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, "
                + "ctt_t TEXT, _data TEXT, text TEXT)");
        // UNION ALL takes its column names from the first SELECT. MMS rows therefore have NULL
        // address, body and type, with the subject in sub and the box in msg_box. SMS rows with
        // type 3 and MMS rows with msg_box 3 are left out.
        db.execSQL("CREATE VIEW messages AS SELECT 'sms' AS transport_type, _id, thread_id, address, body, "
                + "NULL AS sub, date, read, type, NULL AS msg_box FROM sms WHERE type <> 3 UNION ALL SELECT 'mms', "
                + "_id, thread_id, NULL, NULL, sub, date, read, NULL, msg_box FROM pdu WHERE msg_box <> 3");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the canonical_addresses table takes part in upgrades; the other tables keep their
        // version 1 form.
        new CanonicalAddressesTable().upgradeTable(db, oldVersion, newVersion);
    }
}
