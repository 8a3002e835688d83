/*
 * Turns a system thread's recipient_ids into address strings, in the order of the ids. It makes
 * one query of the phone's canonical-addresses table for each id.
 */
package com.welvelix.privatespace.message.mms.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.welvelix.privatespace.PsApplication;

import java.util.ArrayList;

/**
 * The numbers of a system conversation: its recipient_ids (space-separated ids of the phone's
 * canonical addresses) resolved through content://mms-sms/canonical-addresses.
 */
public class RecipientList extends ArrayList<String> {
    private static final Uri CANONICAL_ADDRESSES = Uri.parse("content://mms-sms/canonical-addresses");

    /** Null when there are no ids; ids without an address are left out. */
    public static RecipientList fromRecipientIds(String recipientIds, boolean canBlock) {
        if (TextUtils.isEmpty(recipientIds)) {
            return null;
        }
        Context context = PsApplication.getInstance();
        RecipientList list = new RecipientList();
        // Trimming and splitting on runs of spaces tolerates extra spaces: " 3  7 " gives the ids
        // "3" and "7".
        for (String id : recipientIds.trim().split(" +")) {
            try (Cursor cursor = context.getContentResolver().query(CANONICAL_ADDRESSES, new String[]{"address"},
                    "_id=?", new String[]{id}, null)) {
                // Ids with no row are skipped, so the list can be shorter than the ids, or empty,
                // but not null.
                if (cursor != null && cursor.moveToFirst()) {
                    list.add(cursor.getString(0));
                }
            }
        }
        return list;
    }

    public String[] getEntries() {
        return toArray(new String[size()]);
    }
}
