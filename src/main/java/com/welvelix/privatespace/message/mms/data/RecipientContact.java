/*
 * Pairs a phone number with the first matching row of the phone's PhoneLookup table. The lookup
 * runs once, in get, and getName falls back to the number when nothing matched.
 */
package com.welvelix.privatespace.message.mms.data;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import com.welvelix.privatespace.PsApplication;

/** A number of a system conversation with the phone's contact that has it, if any. */
public class RecipientContact {
    private final String number;
    private String name;
    private long contactId;

    private RecipientContact(String number) {
        this.number = number;
    }

    /** Looks the number up in the phone's contacts. */
    public static RecipientContact get(String number, boolean canBlock) {
        RecipientContact contact = new RecipientContact(number);
        // The number is URI-encoded into the filter path so that characters such as + or # do not
        // break the path.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = PsApplication.getInstance().getContentResolver().query(uri,
                new String[]{PhoneLookup._ID, PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            // No match or a null cursor leaves name null and contactId 0, so getName returns the
            // number.
            if (cursor != null && cursor.moveToFirst()) {
                contact.contactId = cursor.getLong(0);
                contact.name = cursor.getString(1);
            }
        }
        return contact;
    }

    /** The contact's name, or the number when no contact has it. */
    public String getName() {
        return name != null ? name : number;
    }

    public long getContactId() {
        return contactId;
    }

    public String getNumber() {
        return number;
    }
}
