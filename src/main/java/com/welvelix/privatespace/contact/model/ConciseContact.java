/*
 * Immutable value holding a contact id, a name, one number and that number's type label. ContactDb
 * lookups and ContactListCursor rows build it, and it travels between components as a Parcelable.
 * Several accessors are plain aliases, while getDisplayName picks the first non-empty of name and
 * number.
 */
package com.welvelix.privatespace.contact.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A light contact row: the private contact id, its name and one of its numbers with the number's
 * type label.
 */
public class ConciseContact implements Parcelable {

    /** Placeholder for "looked up, nobody"; compared by identity. */
    public static final ConciseContact EMPTY = new ConciseContact(-1, null);

    /**
     * -1 in EMPTY. Otherwise it is the id from the store that built the row, so phone-book list
     * rows carry the phone's contact id.
     */
    private final long id;
    private final String name;
    private final String number;
    private final String numberType;

    public ConciseContact(long id, String name) {
        this(id, name, null, null);
    }

    public ConciseContact(long id, String name, String number, String numberType) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.numberType = numberType;
    }

    public long getId() {
        return id;
    }

    public long getContactId() {
        return getId();
    }

    /** The stored name, may be null or empty. */
    public String getName() {
        return name;
    }

    /** The name, else the number, else the system's "unknown". */
    public String getDisplayName(Context context) {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return TextUtils.isEmpty(number) ? context.getString(android.R.string.unknownName) : number;
    }

    /**
     * Unlike getName(), never returns a null or empty name.
     */
    public String getName(Context context) {
        return getDisplayName(context);
    }

    public String getNumber() {
        return number;
    }

    public String getPhoneNumber() {
        return getNumber();
    }

    public String getNumberType() {
        return numberType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match createFromParcel, which reads a long and then three strings
        // in this order.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(number);
        dest.writeString(numberType);
    }

    public static final Parcelable.Creator<ConciseContact> CREATOR = new Parcelable.Creator<ConciseContact>() {
        @Override
        public ConciseContact createFromParcel(Parcel source) {
            // Always builds a new instance, so a parceled EMPTY comes back as a distinct object
            // with id -1.
            return new ConciseContact(source.readLong(), source.readString(), source.readString(),
                    source.readString());
        }

        @Override
        public ConciseContact[] newArray(int size) {
            return new ConciseContact[size];
        }
    };
}
