/*
 * Lookup contract for private contacts by phone number and for their photos; the two default
 * methods only forward to findContact and getPhoto.
 */
package com.welvelix.privatespace.contact;

import com.welvelix.privatespace.contact.model.ConciseContact;
import com.welvelix.privatespace.contact.model.ContactPhoto;

/**
 * Looks up the private contact of a number and the photo of a private contact.
 */
public interface ContactFinder {

    /** The private contact that has this number, or null. */
    ConciseContact findContact(String number);

    ContactPhoto getPhoto(long contactId);

    default ConciseContact findContactByPhone(String number) {
        return findContact(number);
    }

    default ContactPhoto getContactPhoto(long contactId) {
        return getPhoto(contactId);
    }
}
