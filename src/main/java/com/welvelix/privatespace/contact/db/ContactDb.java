/*
 * Opens the shared contacts.db through Helper and answers the read-side questions about it: list
 * cursors for ContactListCursor, the set of stored numbers, and which private contact owns a
 * number. Phone rows carry two derived keys that ContactDetailDb writes, normalized and min_match.
 * findContactStrict compares the first key exactly. findContact narrows candidates by the indexed
 * min_match and confirms each with PhoneNumberUtils.compare. Callers own the cursors handed back
 * and must close them.
 */
package com.welvelix.privatespace.contact.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.welvelix.privatespace.contact.model.ConciseContact;
import com.welvelix.privatespace.contact.model.ContactFormats;

import java.util.HashSet;
import java.util.Set;

/**
 * List and number lookups over the private contact store, the app's own database "contacts.db":
 * table contacts (one row a contact), contact_data (its phones, kind 1, and e-mails, kind 2) and
 * photos (ContactPhotoDb).
 */
public class ContactDb {

    /**
     * Values of contact_data.kind. Number lookups also filter on KIND_PHONE, so e-mail rows, which
     * never get normalized or min_match, stay out of them.
     */
    static final int KIND_PHONE = 1;
    static final int KIND_EMAIL = 2;

    /** The opener of contacts.db, one for the application. */
    static class Helper extends SQLiteOpenHelper {
        /**
         * Cached across calls and replaced when open is called with a different application
         * context.
         */
        private static Helper instance;
        private final Context appContext;

        private Helper(Context appContext) {
            super(appContext, "contacts.db", null, 1);
            this.appContext = appContext;
        }

        /**
         * Synchronized so that concurrent first calls build only one helper. Every query in these
         * classes comes through here and gets the writable database, which runs onCreate on first
         * use.
         */
        static synchronized SQLiteDatabase open(Context context) {
            Context app = context.getApplicationContext();
            if (instance == null || instance.appContext != app) {
                instance = new Helper(app);
            }
            return instance.getWritableDatabase();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, first_name TEXT,"
                    + " last_name TEXT, company TEXT, display_name TEXT, sort_key TEXT, spoof_name TEXT,"
                    + " spoof_message TEXT, call_block_type INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE contact_data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " contact_id INTEGER NOT NULL, kind INTEGER NOT NULL, type INTEGER, label TEXT,"
                    + " value TEXT, is_primary INTEGER NOT NULL DEFAULT 0, normalized TEXT, min_match TEXT)");
            // Backs the min_match = ? lookups in findContact and ContactDetailDb.getItemPairs.
            db.execSQL("CREATE INDEX contact_data_min_match ON contact_data (min_match)");
            // contact_id is the key, so a contact has at most one photo row and a second insert
            // for it fails.
            db.execSQL("CREATE TABLE photos (contact_id INTEGER PRIMARY KEY, data BLOB)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /** The columns of the list cursors; ExternalContactDb reads the same names from the phone. */
    private static final String LIST_COLUMNS = "c._id AS _id, c.display_name AS display_name,"
            + " c.sort_key AS sort_key, c.call_block_type AS call_block_type";
    /**
     * The NOT GLOB term is 0 for keys starting with A-Z and 1 otherwise. Lettered contacts
     * therefore come first and the rest follow, which matches the "#" section that
     * ContactListCursor.sectionOf gives them. _id breaks ties between equal keys.
     */
    private static final String LIST_ORDER = " ORDER BY (c.sort_key NOT GLOB '[A-Z]*'), c.sort_key, c._id";

    private final Context context;

    public ContactDb(Context context) {
        this.context = context;
    }

    /** Normalized number: digits and a leading +, as PhoneNumberUtils.normalizeNumber gives. */
    static String normalize(String number) {
        // Null becomes the empty string, which the find methods treat as no match.
        return number == null ? "" : PhoneNumberUtils.normalizeNumber(number);
    }

    /** The last 7 digits, the loose key that tells numbers with and without country code alike. */
    static String minMatch(String number) {
        String normalized = normalize(number);
        // Example: "+1 (555) 123-4567" normalizes to "+15551234567" (12 chars) and keeps
        // "1234567". "555-1234" becomes "5551234", exactly 7 chars, and is kept whole.
        return normalized.length() > 7 ? normalized.substring(normalized.length() - 7) : normalized;
    }

    /** One row a contact with its primary phone, in section order. */
    public Cursor queryContacts() {
        // The correlated subquery picks one phone row per contact: the primary one first,
        // otherwise the lowest _id. The LEFT JOIN keeps contacts without phones, and their number
        // columns are null. kind has INTEGER affinity, so the bound text "1" compares equal to 1.
        return Helper.open(context).rawQuery("SELECT " + LIST_COLUMNS + ", d.value AS number,"
                + " d.type AS number_type, d.label AS number_label FROM contacts c LEFT JOIN contact_data d"
                + " ON d._id = (SELECT _id FROM contact_data WHERE contact_id = c._id AND kind = ?"
                + " ORDER BY is_primary DESC, _id LIMIT 1)" + LIST_ORDER, new String[] {"" + KIND_PHONE});
    }

    /** Contacts with a phone, one row a number, in section order. */
    public Cursor queryFilteredContacts() {
        // The inner join drops contacts without phones and yields one row per number. The trailing
        // is_primary DESC, d._id keeps a contact's numbers together, since they share c._id, with
        // the primary one first.
        return Helper.open(context).rawQuery("SELECT " + LIST_COLUMNS + ", d.value AS number,"
                + " d.type AS number_type, d.label AS number_label FROM contacts c JOIN contact_data d"
                + " ON d.contact_id = c._id AND d.kind = ?" + LIST_ORDER + ", d.is_primary DESC, d._id",
                new String[] {"" + KIND_PHONE});
    }

    public void fillSections(ContactListCursor listData) {
        // Builds sections from whatever cursor listData holds, so swapCursor must already have
        // been called with the query's result.
        listData.prepare();
    }

    public void fillFilteredSections(ContactListCursor listData) {
        // The filtered cursor uses the same sort key, so the same walk fits. A contact with
        // several numbers still counts once in getContactCount.
        fillSections(listData);
    }

    public Set<String> getAllNumbers() {
        Set<String> numbers = new HashSet<>();
        // Values are collected as stored, not normalized, so "555-1234" and "5551234" both appear.
        Cursor c = Helper.open(context).rawQuery("SELECT value FROM contact_data WHERE kind = ?",
                new String[] {"" + KIND_PHONE});
        try {
            while (c.moveToNext()) {
                numbers.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return numbers;
    }

    /**
     * Loose match for messages: the last 7 digits agree and PhoneNumberUtils.compare accepts the
     * pair. Null when the number belongs to no private contact.
     */
    public ConciseContact findContact(String number) {
        // The key is empty when the number is null or has no digits. Returning here keeps it from
        // matching every phone row whose min_match is also empty.
        if (TextUtils.isEmpty(minMatch(number))) {
            return null;
        }
        // The index narrows the rows to those sharing the last 7 digits, and compare then decides.
        // The first accepted row in primary-first order wins. Example: "5551234567" and
        // "+15551234567" share the key "1234567".
        Cursor c = queryNumbers("d.min_match = ?", minMatch(number));
        try {
            while (c.moveToNext()) {
                if (PhoneNumberUtils.compare(number, c.getString(2))) {
                    return toContact(c);
                }
            }
        } finally {
            c.close();
        }
        return null;
    }

    /** Strict match for the call log: the normalized numbers are equal. */
    public ConciseContact findContactStrict(String number) {
        if (TextUtils.isEmpty(normalize(number))) {
            return null;
        }
        // This is an exact text match on the normalized column, so "+15551234567" does not find a
        // stored "5551234567". The first row, primary first, is returned.
        Cursor c = queryNumbers("d.normalized = ?", normalize(number));
        try {
            return c.moveToFirst() ? toContact(c) : null;
        } finally {
            c.close();
        }
    }

    public boolean containsNumber(String number) {
        return findContact(number) != null;
    }

    private Cursor queryNumbers(String where, String arg) {
        // where is concatenated into the SQL and must carry exactly one ? for arg. The column
        // order 0-4 is what toContact reads.
        return Helper.open(context).rawQuery("SELECT c._id, c.display_name, d.value, d.type, d.label"
                + " FROM contact_data d JOIN contacts c ON c._id = d.contact_id WHERE d.kind = ? AND "
                + where + " ORDER BY d.is_primary DESC, d._id", new String[] {"" + KIND_PHONE, arg});
    }

    private ConciseContact toContact(Cursor c) {
        // The type label is built from the numeric type and the custom label by
        // ContactFormats.PhoneFormatter with the app's resources.
        return new ConciseContact(c.getLong(0), c.getString(1), c.getString(2),
                ContactFormats.PhoneFormatter.format(context.getResources(), c.getInt(3), c.getString(4)));
    }
}
