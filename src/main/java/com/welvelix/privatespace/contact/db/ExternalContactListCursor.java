/*
 * Adds nothing to ContactListCursor; the missing number and call_block_type columns fall back to
 * null and 0.
 */
package com.welvelix.privatespace.contact.db;

/**
 * List data over the phone's address book (ExternalContactDb.queryContacts): the same column
 * names, ids of the phone's contacts, no numbers or call-block types.
 */
public class ExternalContactListCursor extends ContactListCursor {

    public ExternalContactListCursor() {
    }
}
