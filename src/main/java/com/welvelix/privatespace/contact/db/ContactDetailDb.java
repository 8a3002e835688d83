/*
 * Reads, writes and checks full private contacts in the shared contacts.db. A contact is one
 * contacts row plus contact_data rows for its phones and e-mails. insert, update and delete change
 * both halves inside one transaction, so a failure leaves neither half written. At write time,
 * phone rows get the normalized and min_match keys from ContactDb, which ContactDb's lookups and
 * getItemPairs search on. toValues also derives the display name and the sort key that the list
 * queries order by.
 */
package com.welvelix.privatespace.contact.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.PhoneNumberUtils;
import android.util.Pair;

import com.welvelix.privatespace.contact.SearchTextUtils;
import com.welvelix.privatespace.contact.model.Contact;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The full records of private contacts in contacts.db (see ContactDb): names, company, spoof
 * texts, call-block type, phones and e-mails.
 */
public class ContactDetailDb {

    private final Context context;

    public ContactDetailDb(Context context) {
        this.context = context;
    }

    /** The contact with its phones and e-mails (primary first), or null when there is none. */
    public Contact get(long id) {
        SQLiteDatabase db = ContactDb.Helper.open(context);
        Contact contact = null;
        Cursor c = db.rawQuery("SELECT first_name, last_name, company, spoof_name, spoof_message,"
                + " call_block_type FROM contacts WHERE _id = ?", new String[] {"" + id});
        try {
            if (c.moveToFirst()) {
                // The constructor takes first name, last name, spoof name and spoof message, which
                // are columns 0, 1, 3 and 4. Company is set separately.
                contact = new Contact(c.getString(0), c.getString(1), c.getString(3), c.getString(4));
                contact.setCompany(c.getString(2));
                contact.setCallBlockType(c.getInt(5));
                contact.setId(id);
            }
        } finally {
            c.close();
        }
        // Data rows are read only when the contact row exists, so a stale id returns null rather
        // than an empty contact.
        if (contact != null) {
            c = db.rawQuery("SELECT kind, type, label, value, is_primary FROM contact_data"
                    + " WHERE contact_id = ? ORDER BY is_primary DESC, _id", new String[] {"" + id});
            try {
                while (c.moveToNext()) {
                    // Any kind other than KIND_PHONE is taken as an e-mail. Rows arrive primary
                    // first, then in insert order, which update keeps equal to the contact's list
                    // order.
                    if (c.getInt(0) == ContactDb.KIND_PHONE) {
                        contact.addPhone(c.getInt(1), c.getString(2), c.getString(3), c.getInt(4) != 0);
                    } else {
                        contact.addEmail(c.getInt(1), c.getString(2), c.getString(3), c.getInt(4) != 0);
                    }
                }
            } finally {
                c.close();
            }
        }
        return contact;
    }

    /**
     * The contact's numbers that other stored contacts already have (compared as findContact
     * does), as (number, name of the other contact). The contact's own id is left out, so an
     * edit does not clash with itself.
     */
    public List<Pair<String, String>> getItemPairs(Contact contact) {
        List<Pair<String, String>> pairs = new ArrayList<>();
        SQLiteDatabase db = ContactDb.Helper.open(context);
        for (Contact.ContactEntry entry : contact.getPhones()) {
            // Candidates share the last 7 digits and belong to a contact other than
            // contact.getId().
            Cursor c = db.rawQuery("SELECT c.display_name, d.value FROM contact_data d JOIN contacts c"
                    + " ON c._id = d.contact_id WHERE d.kind = ? AND d.min_match = ? AND d.contact_id <> ?",
                    new String[] {"" + ContactDb.KIND_PHONE, ContactDb.minMatch(entry.value), "" + contact.getId()});
            try {
                while (c.moveToNext()) {
                    // The first row that compare accepts gives one pair per phone, so a number
                    // found on two other contacts is reported once. Example: editing contact 5
                    // with "+15551234567" while contact 9, "Bob", stores "555-123-4567" yields
                    // ("+15551234567", "Bob") if compare accepts the pair.
                    if (PhoneNumberUtils.compare(entry.value, c.getString(1))) {
                        String name = c.getString(0);
                        // A nameless other contact is named by its stored number instead.
                        pairs.add(new Pair<>(entry.value, name == null || name.isEmpty() ? c.getString(1) : name));
                        break;
                    }
                }
            } finally {
                c.close();
            }
        }
        return pairs;
    }

    /** The new contact's id, or -1 when the insert failed. */
    public long insert(Contact contact) {
        SQLiteDatabase db = ContactDb.Helper.open(context);
        db.beginTransaction();
        try {
            long id = db.insert("contacts", null, toValues(contact));
            // db.insert returns -1 on failure. In that case no data rows are written, the
            // transaction is never marked successful, and endTransaction rolls it back.
            if (id > 0) {
                insertData(db, id, contact);
                db.setTransactionSuccessful();
            }
            return id;
        } finally {
            db.endTransaction();
        }
    }

    /** Rewrites the contact with contact.getId(), its phones and e-mails; false when it is gone. */
    public boolean update(Contact contact) {
        SQLiteDatabase db = ContactDb.Helper.open(context);
        String[] args = {"" + contact.getId()};
        db.beginTransaction();
        try {
            // With no contact of that id, the method returns false without marking success, so
            // nothing is committed.
            if (db.update("contacts", toValues(contact), "_id = ?", args) <= 0) {
                return false;
            }
            // Phones and e-mails are replaced wholesale rather than compared, so their _id values
            // change on every update and the stored order follows the contact's lists.
            db.delete("contact_data", "contact_id = ?", args);
            insertData(db, contact.getId(), contact);
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    /** Deletes the contact with its phones and e-mails; false when there was no such contact. */
    public boolean delete(long id) {
        SQLiteDatabase db = ContactDb.Helper.open(context);
        String[] args = {"" + id};
        db.beginTransaction();
        try {
            // Data rows are removed first, in the same transaction as the contact row. The photos
            // row is left to ContactPhotoDb.delete.
            db.delete("contact_data", "contact_id = ?", args);
            boolean deleted = db.delete("contacts", "_id = ?", args) > 0;
            // The transaction commits even when no contact matched; deleted tells the caller
            // whether one existed.
            db.setTransactionSuccessful();
            return deleted;
        } finally {
            db.endTransaction();
        }
    }

    private ContentValues toValues(Contact contact) {
        String name = contact.getName();
        // A contact without a name sorts and sections by its first phone. Example: name "" with
        // phone "555 1234" gets a key starting with a digit and lands in "#".
        String sortSource = name.isEmpty() && !contact.getPhones().isEmpty() ? contact.getPhones().get(0).value : name;
        ContentValues values = new ContentValues();
        values.put("first_name", contact.getFirstName());
        values.put("last_name", contact.getLastName());
        values.put("company", contact.getCompany());
        values.put("display_name", name);
        // Upper-cased with Locale.ROOT, so the A-Z tests in ContactDb's LIST_ORDER and in
        // ContactListCursor.sectionOf see the same letters on any device locale.
        values.put("sort_key", SearchTextUtils.toSpellingString(sortSource).trim().toUpperCase(Locale.ROOT));
        values.put("spoof_name", contact.getSpoofName());
        values.put("spoof_message", contact.getSpoofMessage());
        values.put("call_block_type", contact.getCallBlockType());
        return values;
    }

    private void insertData(SQLiteDatabase db, long id, Contact contact) {
        insertEntries(db, id, ContactDb.KIND_PHONE, contact.getPhones());
        insertEntries(db, id, ContactDb.KIND_EMAIL, contact.getEmails());
    }

    private void insertEntries(SQLiteDatabase db, long id, int kind, List<Contact.ContactEntry> entries) {
        for (Contact.ContactEntry entry : entries) {
            ContentValues values = new ContentValues();
            values.put("contact_id", id);
            values.put("kind", kind);
            values.put("type", entry.type);
            values.put("label", entry.label);
            values.put("value", entry.value);
            values.put("is_primary", entry.isPrimary ? 1 : 0);
            // Only phones get the derived keys. E-mail rows leave normalized and min_match null,
            // so no number lookup matches them.
            if (kind == ContactDb.KIND_PHONE) {
                values.put("normalized", ContactDb.normalize(entry.value));
                values.put("min_match", ContactDb.minMatch(entry.value));
            }
            db.insert("contact_data", null, values);
        }
    }
}
