/*
 * Represents one message party by address, optionally tied to a message id, or to a contact id and
 * nickname, with -1 marking an unset id.
 */
package com.welvelix.privatespace.message.model;

public class Recipient implements Comparable {

	private long messageId = -1;
	private long contactId = -1;
	private String nickname = "";
	private String address;

	public Recipient(long messageId, String address) {
		this.messageId = messageId;
		this.address = address;
	}

	public Recipient(long contactId, String address, String name) {
		this.contactId = contactId;
		this.address = address;
		this.nickname = name;
	}

	/**
	 * Leaves both ids at -1 and the nickname empty.
	 */
	public Recipient(String address) {
		this.address = address;
	}

	public int compareByAddress(Recipient recipient) {
		// Uses natural String order of the addresses; a null address on this side throws
		// NullPointerException.
		return address.compareTo(recipient.address);
	}

	public long getContactId() {
		return contactId;
	}
	
	

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}
	

	/**
	 * Returns the address.
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * Falls back to the address only when there is neither a contact nor a nickname, so a linked
	 * contact with an empty nickname yields "".
	 */
	public String getDisplayLabel() {
		if (contactId == -1 && "".equals(nickname)) {
			return address;
		} else {
			return nickname;
		}
	}

	@Override
	public int compareTo(Object another) {
		return compareByAddress((Recipient) another);
	}

	/**
	 * Equality and the hash depend on address alone, so address must be non-null before the
	 * recipient goes into a hash set.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Recipient && address.equals(((Recipient) o).address);
	}

	@Override
	public int hashCode() {
		return address.hashCode();
	}

}
