/*
 * Holds a contact photo as compressed image bytes tied to a contact id and decodes them when
 * asked; null and zero-length bytes both mean no photo.
 */
package com.welvelix.privatespace.contact.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The photo of a contact as encoded image bytes, keyed by the contact id. Without bytes it stands
 * for "no photo".
 */
public class ContactPhoto {
    private long contactId;
    /**
     * Kept by reference; getData and setData hand out and take the same array.
     */
    private byte[] data;

    public ContactPhoto() {
    }

    public ContactPhoto(long contactId, byte[] data) {
        this.contactId = contactId;
        this.data = data;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean hasData() {
        return data != null && data.length > 0;
    }

    public boolean hasPhoto() {
        return hasData();
    }

    /** The decoded image, or null without a photo. */
    public Bitmap getBitmap() {
        // Decodes afresh on each call; decodeByteArray yields null when the bytes are not a
        // readable image.
        return hasData() ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
    }
}
