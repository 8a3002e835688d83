/*
 * Stand-in for the phone's address book: the system Contacts provider (ContactsContract,
 * authority "com.android.contacts"), which belongs to the host device and which Robolectric lacks.
 * A plain SQLite-backed ContentProvider covering only what the app reads and writes: query of
 * contacts, contacts/#, raw_contacts, data, data/phones, data/emails and phone_lookup/<number>;
 * insert of raw_contacts and data (one contact per raw contact; applyBatch works through
 * ContentProvider's own applyBatch); delete of contacts/#. Tests and the start register it with
 * Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY).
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
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

public class ContactsProviderStub extends ContentProvider {

    private static final int CONTACTS = 1, CONTACT_ID = 2, RAW_CONTACTS = 3, DATA = 4, PHONES = 5,
            EMAILS = 6, PHONE_LOOKUP = 7;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = ContactsContract.AUTHORITY;
        MATCHER.addURI(authority, "contacts", CONTACTS);
        MATCHER.addURI(authority, "contacts/#", CONTACT_ID);
        MATCHER.addURI(authority, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(authority, "data", DATA);
        MATCHER.addURI(authority, "data/phones", PHONES);
        MATCHER.addURI(authority, "data/emails", EMAILS);
        MATCHER.addURI(authority, "phone_lookup/*", PHONE_LOOKUP);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "host_contacts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                        + " sort_key TEXT, has_phone_number INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
                StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT,"
                        + " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0");
                for (int i = 1; i <= 14; i++) {
                    data.append(", data").append(i).append(" TEXT");
                }
                db.execSQL(data.append(", data15 BLOB)").toString());
                db.execSQL("CREATE VIEW view_data AS SELECT data.*, contacts.display_name AS display_name,"
                        + " contacts.sort_key AS sort_key FROM data JOIN contacts ON contacts._id = data.contact_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACT_ID:
                return db.query("contacts", projection, "_id = ?", new String[] {uri.getLastPathSegment()},
                        null, null, sortOrder);
            case RAW_CONTACTS:
                return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case DATA:
                // Only display_name and sort_key of the contact are joined in, where the real data
                // view offers many more contact columns.
                return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES:
            case EMAILS:
                String mimeType = MATCHER.match(uri) == PHONES ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE;
                String where = "mimetype = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
                String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
                args[0] = mimeType;
                if (selectionArgs != null) {
                    System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
                }
                return db.query("view_data", projection, where, args, null, null, sortOrder);
            case PHONE_LOOKUP:
                return lookup(db, uri.getLastPathSegment(), projection);
            default:
                throw new IllegalArgumentException("Unsupported URI " + uri);
        }
    }

    /** Rows of PhoneLookup (_id = contact id, display_name, number, type, label) for a number. */
    private Cursor lookup(SQLiteDatabase db, String number, String[] projection) {
        String[] columns = {"_id", "display_name", "number", "type", "label"};
        MatrixCursor result = new MatrixCursor(projection != null ? projection : columns);
        Cursor c = db.rawQuery("SELECT contact_id, display_name, data1, data2, data3 FROM view_data WHERE mimetype = ?",
                new String[] {Phone.CONTENT_ITEM_TYPE});
        try {
            while (c.moveToNext()) {
                if (PhoneNumberUtils.compare(number, c.getString(2))) {
                    MatrixCursor.RowBuilder row = result.newRow();
                    for (String column : result.getColumnNames()) {
                        int i = java.util.Arrays.asList(columns).indexOf(column);
                        row.add(i < 0 ? null : c.getString(i));
                    }
                }
            }
        } finally {
            c.close();
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                long contactId = db.insert("contacts", "display_name", new ContentValues());
                ContentValues raw = new ContentValues();
                raw.put("contact_id", contactId);
                for (String key : new String[] {"account_name", "account_type"}) {
                    if (values != null && values.containsKey(key)) {
                        raw.put(key, values.getAsString(key));
                    }
                }
                return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, db.insert("raw_contacts", null, raw));
            }
            case DATA: {
                ContentValues row = new ContentValues(values);
                long contactId = contactOfRaw(db, row.getAsLong("raw_contact_id"));
                row.put("contact_id", contactId);
                String mimeType = row.getAsString("mimetype");
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType) && TextUtils.isEmpty(row.getAsString("data1"))) {
                    // Only given and family name are joined; the real provider also puts prefix,
                    // middle name and suffix into the display name.
                    row.put("data1", join(row.getAsString("data2"), row.getAsString("data3")));
                } else if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType) && TextUtils.isEmpty(row.getAsString("data2"))
                        && TextUtils.isEmpty(row.getAsString("data3"))) {
                    // Like the real provider, a display name alone is split into given and family name.
                    String[] parts = row.getAsString("data1").trim().split("\\s+", 2);
                    // Everything after the first word becomes the family name, so "A B C" gives A
                    // and "B C", where the real provider would take B as a middle name.
                    row.put("data2", parts[0]);
                    row.put("data3", parts.length > 1 ? parts[1] : null);
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType) && row.getAsString("data4") == null
                        && row.getAsString("data1") != null) {
                    // Formatting is only stripped here; the real provider stores the number in
                    // E.164 form with the country code.
                    row.put("data4", PhoneNumberUtils.normalizeNumber(row.getAsString("data1")));
                }
                long id = db.insert("data", null, row);
                refreshContact(db, contactId);
                return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
            }
            default:
                throw new IllegalArgumentException("Unsupported URI " + uri);
        }
    }

    private static String join(String given, String family) {
        return TextUtils.isEmpty(given) ? family : TextUtils.isEmpty(family) ? given : given + " " + family;
    }

    private long contactOfRaw(SQLiteDatabase db, long rawId) {
        Cursor c = db.rawQuery("SELECT contact_id FROM raw_contacts WHERE _id = ?", new String[] {"" + rawId});
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /** Display name as the real provider picks it: name, else company, else phone, else e-mail. */
    private void refreshContact(SQLiteDatabase db, long contactId) {
        String name = null;
        // Nickname and phonetic name are not tried here, though the real provider ranks both above
        // company.
        for (String mimeType : new String[] {StructuredName.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE,
                Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE}) {
            Cursor c = db.rawQuery("SELECT data1 FROM data WHERE contact_id = ? AND mimetype = ? AND data1 <> ''"
                    + " ORDER BY _id LIMIT 1", new String[] {"" + contactId, mimeType});
            try {
                if (name == null && c.moveToFirst()) {
                    name = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("sort_key", name);
        db.update("contacts", values, "_id = ?", new String[] {"" + contactId});
        db.execSQL("UPDATE contacts SET has_phone_number = EXISTS (SELECT 1 FROM data WHERE contact_id = ?"
                + " AND mimetype = ?) WHERE _id = ?", new Object[] {contactId, Phone.CONTENT_ITEM_TYPE, contactId});
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != CONTACT_ID) {
            // Only whole contacts can be deleted here; the real provider also deletes raw contacts
            // and data rows.
            throw new IllegalArgumentException("Unsupported URI " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] id = {uri.getLastPathSegment()};
        db.delete("data", "contact_id = ?", id);
        db.delete("raw_contacts", "contact_id = ?", id);
        return db.delete("contacts", "_id = ?", id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The real provider accepts updates; here every update throws.
        throw new UnsupportedOperationException("The app does not update the phone's contacts");
    }

    @Override
    public String getType(Uri uri) {
        // The real provider answers MIME types such as Contacts.CONTENT_TYPE; here every URI gives
        // null.
        return null;
    }
}
