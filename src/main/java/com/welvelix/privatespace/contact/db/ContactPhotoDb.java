/*
 * Stores one photo blob per private contact in the photos table of the shared contacts.db, keyed
 * by contact id. update changes only an existing row and insert fails on an existing one. A caller
 * therefore picks one of them by whether a photo is already stored, for example by trying update
 * and inserting when it returns false.
 */
package com.welvelix.privatespace.contact.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welvelix.privatespace.contact.model.ContactPhoto;

import java.util.ArrayList;

/**
 * The photos of private contacts, table photos of contacts.db (see ContactDb), one a contact.
 */
public class ContactPhotoDb {

    private final Context context;

    public ContactPhotoDb(Context context) {
        this.context = context;
    }

    /** Never null: without a stored photo the result carries only the id. */
    public ContactPhoto get(long contactId) {
        Cursor c = ContactDb.Helper.open(context).rawQuery("SELECT data FROM photos WHERE contact_id = ?",
                new String[] {"" + contactId});
        try {
            // Without a row the data is null; the id is kept either way.
            return new ContactPhoto(contactId, c.moveToFirst() ? c.getBlob(0) : null);
        } finally {
            c.close();
        }
    }

    public boolean delete(ContactPhoto photo) {
        // True only when a row was removed.
        return ContactDb.Helper.open(context).delete("photos", "contact_id = ?",
                new String[] {"" + photo.getContactId()}) > 0;
    }

    /** False when the contact has no stored photo yet. */
    public boolean update(ContactPhoto photo) {
        ContentValues values = new ContentValues();
        values.put("data", photo.getData());
        return ContactDb.Helper.open(context).update("photos", values, "contact_id = ?",
                new String[] {"" + photo.getContactId()}) > 0;
    }

    /** The row id (the contact id), or -1 on failure. */
    public long insert(ContactPhoto photo) {
        ContentValues values = new ContentValues();
        values.put("contact_id", photo.getContactId());
        values.put("data", photo.getData());
        // The returned row id is the contact id, because contact_id is the table's INTEGER PRIMARY
        // KEY. A second insert for the same contact conflicts and returns -1.
        return ContactDb.Helper.open(context).insert("photos", null, values);
    }

    /** The stored photos among the given contact ids. */
    public ArrayList<ContactPhoto> getByIds(ArrayList<Long> ids) {
        ArrayList<ContactPhoto> photos = new ArrayList<>();
        // Runs one query per id. Contacts whose ContactPhoto reports no photo are left out, so the
        // result can be shorter than ids.
        for (Long id : ids) {
            ContactPhoto photo = get(id);
            if (photo.hasPhoto()) {
                photos.add(photo);
            }
        }
        return photos;
    }
}
