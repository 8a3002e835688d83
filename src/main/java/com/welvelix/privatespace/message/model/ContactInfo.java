/*
 * Holds a name, phone number and email as strings that each start empty rather than null.
 */
package com.welvelix.privatespace.message.model;

public class ContactInfo {

	private String name = ""; // the name associvated with the phone number
	private String number = "";
	private String email = "";
	

	public ContactInfo() {
	}

	

	

	/**
	 * Goes through the setters, so null arguments replace those empty defaults.
	 */
	public ContactInfo(String name, String number, String email) {
		setName(name);
		setNumber(number);
		setEmail(email);
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}


	
	public String getNumber() {
		return number;
	}
	
	public void setNumber(String number) {
		this.number = number;
	}
	
	

	public void setEmail(String email) {
		this.email = email;
	}
	


}
