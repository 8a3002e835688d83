/*
 * Holds one private contact in memory: its names, company, disguised notification texts,
 * call-block type and two lists of typed entries, phones and e-mails. The add methods keep each
 * list free of duplicates and report whether they added anything. The name methods build display
 * text from the trimmed names through join, falling back to the company, then the first phone,
 * then the first e-mail. The lists are returned directly, not copied, so callers that edit them go
 * around the duplicate checks.
 */
package com.welvelix.privatespace.contact.model;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A private contact: names, company, typed phones and e-mails, the disguised notification texts
 * (spoof name and message) and the call-block type (0 allow incoming, 1 block incoming).
 */
public class Contact {

    /**
     * One phone number or e-mail address. value and number hold the same text.
     */
    public static class ContactEntry {
        public int type;
        public String label;
        public String value;
        public String number;
        /**
         * Set from the isFirst argument of addPhone or addEmail; nothing here keeps only one entry
         * primary.
         */
        public boolean isPrimary;

        public ContactEntry(int type, String label, String value, boolean isPrimary) {
            this.type = type;
            this.label = label;
            this.value = value;
            // Copied once here; later writes to value do not change number.
            this.number = value;
            this.isPrimary = isPrimary;
        }
    }

    /**
     * Zero until setId is called; nothing in this class assigns it.
     */
    private long id;
    private String firstName;
    private String lastName;
    private String company;
    private String spoofName;
    private String spoofMessage;
    /**
     * Defaults to 0, allow incoming; setCallBlockType stores any value without checking it.
     */
    private int callBlockType;
    /**
     * Final and handed out as is by the getters, so every caller shares and can change these
     * lists.
     */
    private final List<ContactEntry> phones = new ArrayList<>();
    private final List<ContactEntry> emails = new ArrayList<>();

    /**
     * Company, id and call-block type keep their defaults of null, 0 and 0, and both lists start
     * empty.
     */
    public Contact(String firstName, String lastName, String spoofName, String spoofMessage) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.spoofName = spoofName;
        this.spoofMessage = spoofMessage;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getSpoofName() {
        return spoofName;
    }

    public void setSpoofName(String spoofName) {
        this.spoofName = spoofName;
    }

    public String getSpoofMessage() {
        return spoofMessage;
    }

    public void setSpoofMessage(String spoofMessage) {
        this.spoofMessage = spoofMessage;
    }

    public int getCallBlockType() {
        return callBlockType;
    }

    public void setCallBlockType(int callBlockType) {
        this.callBlockType = callBlockType;
    }

    /** The phone entries; getPhoneEntries, getPhones and getItems are the same list. */
    public List<ContactEntry> getContactEntries() {
        return phones;
    }

    public List<ContactEntry> getPhoneEntries() {
        return getContactEntries();
    }

    public List<ContactEntry> getPhones() {
        return getContactEntries();
    }

    public List<ContactEntry> getItems() {
        return getContactEntries();
    }

    public List<ContactEntry> getEmailEntries() {
        return emails;
    }

    public List<ContactEntry> getEmails() {
        return getEmailEntries();
    }

    /**
     * False when the number is already in this contact (compared as phone numbers).
     */
    public boolean addPhone(int type, String label, String number, boolean isFirst) {
        // A linear scan; PhoneNumberUtils.compare ignores formatting, so differently written forms
        // of one number count as a duplicate.
        for (ContactEntry entry : phones) {
            if (PhoneNumberUtils.compare(entry.value, number)) {
                return false;
            }
        }
        phones.add(new ContactEntry(type, label, number, isFirst));
        return true;
    }

    /**
     * False when the address is already in this contact (ignoring case).
     */
    public boolean addEmail(int type, String label, String email, boolean isFirst) {
        for (ContactEntry entry : emails) {
            if (entry.value.equalsIgnoreCase(email)) {
                return false;
            }
        }
        emails.add(new ContactEntry(type, label, email, isFirst));
        return true;
    }

    /**
     * First and last name, or the company when both are empty; "" when there is neither.
     */
    public String getName() {
        // Example: first name " Ann " with a null last name gives "Ann"; when both are blank the
        // trimmed company is used instead.
        String name = join(firstName, lastName);
        return name.length() > 0 ? name : (company == null ? "" : company.trim());
    }

    /**
     * The name, else the first phone number, else the first e-mail, else the system's "unknown".
     */
    public String getDisplayName(Context context) {
        String name = getName();
        if (name.length() > 0) {
            return name;
        } else if (!phones.isEmpty()) {
            // The stored text of the first entry added, unformatted, whether or not it is the
            // primary one.
            return phones.get(0).value;
        } else if (!emails.isEmpty()) {
            return emails.get(0).value;
        }
        // A platform string resource, so the text follows the device language.
        return context.getString(android.R.string.unknownName);
    }

    /**
     * The company under a personal name; empty when the company already is the display name.
     */
    public String getSubtitle() {
        // The company is returned untrimmed and may be blank; without a personal name getName
        // already shows the company, so the subtitle stays empty.
        return join(firstName, lastName).length() > 0 && company != null ? company : "";
    }

    /**
     * True without names, company, phones and e-mails. The spoof texts do not count.
     */
    public boolean isEmpty() {
        // getName counts a non-blank company, so a contact that has only a company is not empty.
        return getName().length() == 0 && phones.isEmpty() && emails.isEmpty();
    }

    private static String join(String first, String last) {
        String trimmedFirst = first == null ? "" : first.trim();
        String trimmedLast = last == null ? "" : last.trim();
        // Blank halves are dropped so no stray space appears: "Ann" and "Lee" give "Ann Lee", ""
        // and "Lee" give "Lee", and two blanks give "".
        return TextUtils.isEmpty(trimmedFirst) ? trimmedLast : TextUtils.isEmpty(trimmedLast) ? trimmedFirst : trimmedFirst + " " + trimmedLast;
    }
}
