/*
 * Parcelable holder of one form row: writeToParcel writes type, label and value, and CREATOR reads
 * them back in that same order.
 */
package com.welvelix.privatespace.contact;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the contact form (type, label, value), kept in the saved instance state.
 */
public class EntityUnitParcelable implements Parcelable {
    public int type;
    public String label;
    public String value;

    public EntityUnitParcelable() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match createFromParcel; swapping the two string writes would put label
        // text into value and the reverse.
        dest.writeInt(type);
        dest.writeString(label);
        dest.writeString(value);
    }

    public static final Parcelable.Creator<EntityUnitParcelable> CREATOR = new Parcelable.Creator<EntityUnitParcelable>() {
        @Override
        public EntityUnitParcelable createFromParcel(Parcel source) {
            EntityUnitParcelable unit = new EntityUnitParcelable();
            unit.type = source.readInt();
            unit.label = source.readString();
            unit.value = source.readString();
            return unit;
        }

        @Override
        public EntityUnitParcelable[] newArray(int size) {
            // Used when an array of rows is unparcelled; every slot starts as null.
            return new EntityUnitParcelable[size];
        }
    };
}
