/*
 * Adapts a contacts cursor to the list screen's ContactListData. It owns the cursor handed to
 * swapCursor and reads columns by name, so cursors from both the private store and the phone book
 * fit. prepare must run after each swap, because sections and the contact count are computed once
 * from the rows and do not follow later cursor changes. Rows become ConciseContact values or text
 * copied into CharArrayBuffers.
 */
package com.welvelix.privatespace.contact.db;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.text.TextUtils;

import com.welvelix.privatespace.contact.ContactDataManager;
import com.welvelix.privatespace.contact.model.ConciseContact;
import com.welvelix.privatespace.contact.model.ContactFormats;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * List data over a contacts cursor with the columns _id, display_name and sort_key, and where
 * present number, number_type, number_label and call_block_type. moveToPosition(position) makes
 * that row the current one, which getContactId, getCallBlockType and the copy methods read. prepare
 * builds the sections (A-Z by the first letter of the sort key, "#" for the rest).
 */
public class ContactListCursor implements ContactDataManager.ContactListData {

    private Cursor cursor;
    private String[] sectionTitles = new String[0];
    private int[] sectionPositions = new int[0];
    /**
     * Counts the distinct _id values seen by prepare. It is smaller than getCount when a contact
     * has several rows.
     */
    private int contactCount;

    public ContactListCursor() {
    }

    public void prepare() {
        List<String> titles = new ArrayList<>();
        List<Integer> positions = new ArrayList<>();
        Set<Long> ids = new HashSet<>();
        // Walks until moveToPosition fails, which leaves the cursor past the last row. A section
        // starts wherever the title differs from the previous row's, so the rows must arrive
        // grouped, as LIST_ORDER sorts them. Example: keys ADAM, ALICE, BOB, 123 give titles A, B,
        // # at positions 0, 2, 3.
        for (int i = 0; moveToPosition(i); i++) {
            ids.add(getContactId());
            // Falls back to display_name, then to "", when sort_key is missing or null.
            String title = sectionOf(getString("sort_key", getString("display_name", "")));
            if (titles.isEmpty() || !titles.get(titles.size() - 1).equals(title)) {
                titles.add(title);
                positions.add(i);
            }
        }
        setSections(titles.toArray(new String[0]), positions.stream().mapToInt(Integer::intValue).toArray());
        contactCount = ids.size();
    }

    public void setSections(String[] titles, int[] positions) {
        sectionTitles = titles;
        sectionPositions = positions;
    }

    private static String sectionOf(String key) {
        // Blank keys, and any first character outside plain A-Z after upper-casing (digits, or
        // accented letters such as É), go to "#".
        String initial = key.trim().isEmpty() ? "#" : key.trim().substring(0, 1).toUpperCase(Locale.ROOT);
        return initial.charAt(0) >= 'A' && initial.charAt(0) <= 'Z' ? initial : "#";
    }

    private String getString(String column, String fallback) {
        int index = cursor.getColumnIndex(column);
        // A missing column (index -1) and a null value both yield the fallback.
        String value = index < 0 ? null : cursor.getString(index);
        return value == null ? fallback : value;
    }

    @Override
    public ConciseContact getContactAt(Context context, int position) {
        if (!moveToPosition(position)) {
            return null;
        }
        // A number type is computed only when the row has a number. Phone-book cursors have no
        // number column and give null for both.
        String number = getString("number", null);
        return new ConciseContact(getContactId(), getString("display_name", null), number,
                number == null ? null : getNumberType(context));
    }

    private String getNumberType(Context context) {
        int index = cursor.getColumnIndex("number_type");
        // A missing number_type column reads as type 0.
        return ContactFormats.PhoneFormatter.format(context.getResources(), index < 0 ? 0 : cursor.getInt(index),
                getString("number_label", null));
    }

    @Override
    public long getContactId() {
        // Throws when the cursor has no _id column.
        return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    }

    /** The call-block type of the current row, 0 where the cursor has none. */
    public int getCallBlockType() {
        int index = cursor.getColumnIndex("call_block_type");
        return index < 0 ? 0 : cursor.getInt(index);
    }

    @Override
    public String[] getSectionTitles() {
        return sectionTitles;
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    /** The number of different contacts in the rows (a contact has a row per number in the filtered list). */
    @Override
    public int getContactCount() {
        return contactCount;
    }

    @Override
    public int[] getSectionPositions() {
        return sectionPositions;
    }

    /** Closes the cursor it replaces. */
    @Override
    public void swapCursor(Cursor cursor) {
        // Swapping in the same cursor again must not close it, since it stays in use.
        if (cursor != this.cursor && this.cursor != null) {
            this.cursor.close();
        }
        this.cursor = cursor;
    }

    /** The name, else the number, else the system's "unknown". */
    @Override
    public void copyDisplayName(Context context, CharArrayBuffer buffer) {
        String name = getString("display_name", "");
        if (name.isEmpty()) {
            // Cursors without a number column fall straight back to the system's "unknown" name.
            name = getString("number", context.getString(android.R.string.unknownName));
        }
        copy(name, buffer);
    }

    /** The type label and the number, e.g. "Mobile 5551234"; empty without a number. */
    @Override
    public void copyNumber(Context context, CharArrayBuffer buffer) {
        String number = getString("number", null);
        copy(TextUtils.isEmpty(number) ? "" : getNumberType(context) + " " + number, buffer);
    }

    @Override
    public void copyName(CharArrayBuffer buffer) {
        copy(getString("display_name", ""), buffer);
    }

    @Override
    public boolean moveToPosition(int position) {
        // Returns false on a missing or closed cursor, which also ends prepare's walk at once.
        return cursor != null && !cursor.isClosed() && cursor.moveToPosition(position);
    }

    private static void copy(String text, CharArrayBuffer buffer) {
        // Reuses the buffer's array when it is long enough and allocates a new one only when it is
        // too short. sizeCopied marks the valid length, and characters after it are left as they
        // were.
        if (buffer.data == null || buffer.data.length < text.length()) {
            buffer.data = text.toCharArray();
        } else {
            text.getChars(0, text.length(), buffer.data, 0);
        }
        buffer.sizeCopied = text.length();
    }
}
