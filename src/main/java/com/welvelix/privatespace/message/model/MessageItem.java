/*
 * Holds one message's id, thread id, address, body, type, read and visible flags, a timestamp and
 * a date in milliseconds. Items sort by that date, so every item compared needs a date set.
 */
package com.welvelix.privatespace.message.model;

import java.util.Date;

public class MessageItem implements Comparable {

	private String address;
	private String body;
	private long messageId;
	private long threadId = -1;
	private boolean visible = true;
	/**
	 * Kept apart from date; nothing in this class links the two.
	 */
	private long timestamp;
	private int type;
	/**
	 * Boxed, so it stays null until a setDate call, and compareByDate throws NullPointerException
	 * while it is null.
	 */
	private Long date;
	private boolean read;
	

	public MessageItem() {

	}
	
	
	
	public MessageItem(long messageId, String address, String body) {
		this.messageId = messageId;
		this.address = address;
		this.body = body;
	}



	public MessageItem(String address, String body) {
		this.address = address;
		this.body = body;
	}



	public int compareByDate(MessageItem message) {
		return date.compareTo(message.date);
	}

	public String getAddress() {
		return address;
	}
	
	public void setType(int type){
		this.type = type;
	}
	
	
	
	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}

	
	public void setDate(Long date) {
		this.date = date;
	}

	public void setAddress(String address) {
		this.address = address;
	}
	
	
	/**
	 * Converts to milliseconds since the epoch with getTime, so both setDate overloads fill the
	 * same field; a null Date throws NullPointerException.
	 */
	public void setDate(Date date) {
		this.date = date.getTime();

	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}



	public void setRead(boolean read) {
		this.read = read;
	}

	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public Long getDate() {
		return date;
	}

	public void setMessageId(long id) {
		this.messageId = id;
	}

	public long getThreadId() {
		return threadId;
	}

	public boolean isVisible() {
		return visible;
	}

	public long getTimestamp() {
		return timestamp;
	}
	
	public int getType() {
		return type;
	}

	public long getMessageId() {
		return messageId;
	}

	public boolean isRead() {
		return read;
	}

	/**
	 * Casts the argument, so comparing with anything but a MessageItem throws ClassCastException.
	 */
	@Override
	public int compareTo(Object message) {
		return compareByDate((MessageItem) message);
	}

}
