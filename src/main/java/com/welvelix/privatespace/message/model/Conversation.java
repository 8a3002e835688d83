/*
 * Holds a message thread: its id, display name, date, a set of recipients, and counts of messages,
 * errors and MMS. Conversations sort by date through compareTo. The recipient accessors turn the
 * set into addresses in several shapes, and getRecipientsJoined builds one comma-separated label.
 */
package com.welvelix.privatespace.message.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class that represents a conversation. In this context it can be a group
 * conversation, for cases where there are multiple recipients.
 */
public class Conversation implements Comparable
{

    private Long threadId = 0l;
    /**
     * Recipient equality and hash use only the address, so two recipients with the same address
     * collapse into one entry here.
     */
    private Set<Recipient> recipients = new HashSet<Recipient>();

    private String displayName;

    private Date date;
    private int unreadCount = 0;
    private int messageCount;
    private int errorCount = 0;
    private int mmsCount = 0;
    private boolean read = false;
    private boolean pinned = false;

    private Conversation()
    {
    }

    public Conversation(Long threadId, String displayName, Date date)
    {

        this.threadId = threadId;
        this.displayName = displayName;
        this.date = date;
    }

    public static Conversation create()
    {
        return new Conversation();
    }

    /**
     * Orders by ascending date and throws NullPointerException if either date is null.
     */
    public int compareByDate(Conversation conversation)
    {
        return date.compareTo(conversation.date);
    }

    public void setMmsCount(int mmsCount)
    {
        this.mmsCount = mmsCount;
    }

    /**
     * Keeps the caller's set itself, so later changes the caller makes show through this
     * conversation.
     */
    public void setRecipients(Set<Recipient> recipients)
    {
        this.recipients = recipients;
    }

    
    public void setPinned(boolean pinned)
    {
        this.pinned = pinned;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setMessageCount(int messageCount)
    {
        this.messageCount = messageCount;
    }

    
    public void setRead(boolean read)
    {
        this.read = read;
    }

    public Date getDate()
    {
        return date;
    }

   

    public void setErrorCount(int errorCount)
    {
        this.errorCount = errorCount;
    }

    /**
     * Casts the argument, so comparing with anything but a Conversation throws ClassCastException.
     */
    @Override
    public int compareTo(Object o)
    {
        return compareByDate((Conversation) o);
    }

    
    public int getMmsCount()
    {
        return mmsCount;
    }

    public Long getThreadId()
    {
        return threadId;
    }

    public Set<Recipient> getRecipients()
    {
        return recipients;
    }
    
    /**
     * Returns a new set on each call; because recipients are already unique by address, its size
     * matches the recipient count.
     */
    public Set<String> getRecipientAddresses() {
        Set<String> addresses = new HashSet<String>();

        for (Recipient recipient : recipients) {
            addresses.add(recipient.getAddress());
        }

        return addresses;
    }

    /**
     * Order follows the recipient set's iteration order, which the default HashSet leaves
     * unspecified.
     */
    public String[] getRecipientAddressArray() {
        List<String> addresses = new ArrayList<String>();

        for (Recipient recipient : recipients) {
            addresses.add(recipient.getAddress());
        }

        return addresses.toArray(new String[addresses.size()]);
    }
    
    
    public List<String> getRecipientAddressList() {
        List<String> addresses = new ArrayList<String>();

        for (Recipient recipient : recipients) {
            addresses.add(recipient.getAddress());
        }

        return addresses;
    }

    /**
     * Returns null when there are no recipients; linked recipients (contact id not -1) add their
     * display label, others their raw address, e.g. a linked contact nicknamed Ann plus unlinked
     * 555 give "Ann,555" in set order.
     */
    public String getRecipientsJoined()
    {
        String buffer = null;

        for (Recipient recipient : recipients)

        {
            String label;

            if (recipient.getContactId() != -1)
            {
                label = recipient.getDisplayLabel();
            } else
            {
                label = recipient.getAddress();
            }

            if (buffer != null)
            {
                buffer += ",";
                buffer += label;
            } else
            {
                buffer = label;
            }
        }

        return buffer;
    }

    public int getMessageCount()
    {
        return messageCount;
    }

    /** 0 for one recipient, 1 for a group. */
    public int getRecipientType()
    {
        return recipients.size() > 1 ? 1 : 0;
    }

    public boolean isRead()
    {
        return read;
    }
}
