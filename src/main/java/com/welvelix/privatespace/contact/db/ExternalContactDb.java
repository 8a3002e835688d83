/*
 * Bridges private contacts and the system Contacts provider through the ContentResolver.
 * queryContacts returns columns named like the private list cursor, so ExternalContactListCursor
 * can show them. getContact and getPhoto read a phone contact's data rows into the app's Contact
 * and ContactPhoto. save writes a Contact as a new raw contact with its data rows, and delete and
 * findContactId address phone contacts by their aggregate id. Where a provider query returns null,
 * the read methods give null, -1 or a photo without data.
 */
package com.welvelix.privatespace.contact.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.welvelix.privatespace.contact.model.Contact;
import com.welvelix.privatespace.contact.model.ContactPhoto;

/**
 * The phone's address book (the system Contacts provider): its contact list, reading a contact
 * and its photo, writing a private contact into it, deleting a contact.
 */
public class ExternalContactDb {

    private final ContentResolver resolver;

    public ExternalContactDb(Context context) {
        resolver = context.getContentResolver();
    }

    /** The phone's contacts (_id, display_name, sort_key) in sort-key order. */
    public Cursor queryContacts() {
        // Contacts._ID, DISPLAY_NAME and SORT_KEY_PRIMARY are the columns _id, display_name and
        // sort_key, which ContactListCursor reads by name.
        return resolver.query(Contacts.CONTENT_URI,
                new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.SORT_KEY_PRIMARY}, null, null,
                Contacts.SORT_KEY_PRIMARY);
    }

    /** Names, company, phones and e-mails of a phone contact; null when it has no data. */
    public Contact getContact(long phoneContactId) {
        // Reads every data row of the contact, across its raw contacts, in _id order. What DATA1-3
        // hold depends on each row's MIME type.
        Cursor c = resolver.query(Data.CONTENT_URI, new String[] {Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3},
                Data.CONTACT_ID + " = ?", new String[] {"" + phoneContactId}, Data._ID);
        if (c == null) {
            return null;
        }
        Contact contact = null;
        try {
            while (c.moveToNext()) {
                if (contact == null) {
                    // Created on the first row of any type, so a contact with only unhandled rows
                    // gives an empty Contact rather than null.
                    contact = new Contact(null, null, null, null);
                }
                String mimeType = c.getString(0);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // For structured names, DATA2 is the given name and DATA3 the family name. A
                    // later name row overwrites an earlier one.
                    contact.setFirstName(c.getString(2));
                    contact.setLastName(c.getString(3));
                } else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.setCompany(c.getString(1));
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType) && !TextUtils.isEmpty(c.getString(1))) {
                    // For phones and e-mails, DATA1 is the value, DATA2 the type and DATA3 the
                    // label. The first non-empty entry becomes primary, whatever the provider
                    // marks.
                    contact.addPhone(c.getInt(2), c.getString(3), c.getString(1), contact.getPhones().isEmpty());
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType) && !TextUtils.isEmpty(c.getString(1))) {
                    contact.addEmail(c.getInt(2), c.getString(3), c.getString(1), contact.getEmails().isEmpty());
                }
            }
        } finally {
            c.close();
        }
        return contact;
    }

    /** Never null: without a photo the result carries only the id. */
    public ContactPhoto getPhoto(long phoneContactId) {
        ContactPhoto photo = new ContactPhoto(phoneContactId, null);
        // Photo.PHOTO holds the image blob of the photo data row; only the first row is used.
        Cursor c = resolver.query(Data.CONTENT_URI, new String[] {Photo.PHOTO},
                Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
                new String[] {"" + phoneContactId, Photo.CONTENT_ITEM_TYPE}, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    photo.setData(c.getBlob(0));
                }
            } finally {
                c.close();
            }
        }
        return photo;
    }

    /** The phone contact that has this number, or -1. */
    public long findContactId(String number) {
        if (TextUtils.isEmpty(number)) {
            return -1;
        }
        // Here the provider does the number matching, not ContactDb's min_match rule. The number
        // is URI-encoded so characters such as + and # survive as a path segment.
        Cursor c = resolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[] {PhoneLookup._ID}, null, null, null);
        if (c == null) {
            return -1;
        }
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /** Writes the contact (and the photo when it has one) as a new phone contact. */
    public boolean save(Contact contact, ContactPhoto photo) {
        // The raw contact is inserted with no account values. Its id ties every following data row
        // to it.
        Uri rawUri = resolver.insert(RawContacts.CONTENT_URI, new ContentValues());
        if (rawUri == null) {
            return false;
        }
        long rawId = ContentUris.parseId(rawUri);
        ContentValues name = new ContentValues();
        name.put(StructuredName.GIVEN_NAME, contact.getFirstName());
        name.put(StructuredName.FAMILY_NAME, contact.getLastName());
        // The name row is written even when both names are null.
        insertData(rawId, StructuredName.CONTENT_ITEM_TYPE, name);
        if (!TextUtils.isEmpty(contact.getCompany())) {
            ContentValues company = new ContentValues();
            company.put(Organization.COMPANY, contact.getCompany());
            insertData(rawId, Organization.CONTENT_ITEM_TYPE, company);
        }
        for (Contact.ContactEntry entry : contact.getPhones()) {
            ContentValues phone = new ContentValues();
            phone.put(Phone.NUMBER, entry.value);
            phone.put(Phone.TYPE, entry.type);
            phone.put(Phone.LABEL, entry.label);
            phone.put(Phone.IS_PRIMARY, entry.isPrimary ? 1 : 0);
            insertData(rawId, Phone.CONTENT_ITEM_TYPE, phone);
        }
        for (Contact.ContactEntry entry : contact.getEmails()) {
            ContentValues email = new ContentValues();
            email.put(Email.ADDRESS, entry.value);
            email.put(Email.TYPE, entry.type);
            email.put(Email.LABEL, entry.label);
            email.put(Email.IS_PRIMARY, entry.isPrimary ? 1 : 0);
            insertData(rawId, Email.CONTENT_ITEM_TYPE, email);
        }
        if (photo != null && photo.hasPhoto()) {
            ContentValues image = new ContentValues();
            image.put(Photo.PHOTO, photo.getData());
            insertData(rawId, Photo.CONTENT_ITEM_TYPE, image);
        }
        // The result depends only on the raw contact insert above.
        return true;
    }

    private void insertData(long rawId, String mimeType, ContentValues values) {
        // Writes the raw contact link and the MIME type into the caller's values before inserting.
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, mimeType);
        resolver.insert(Data.CONTENT_URI, values);
    }

    public boolean delete(long phoneContactId) {
        // Takes the aggregate contact id, as given by queryContacts or findContactId. The provider
        // removes the contact's raw contacts along with it.
        return resolver.delete(ContentUris.withAppendedId(Contacts.CONTENT_URI, phoneContactId), null, null) > 0;
    }
}
