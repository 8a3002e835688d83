/*
 * Plain data holder for one private call, filled from the phone's log and written field by field
 * by CallLogStore.addCall.
 */
package com.welvelix.privatespace.calllog.model;

/**
 * One call of the private call log. type: 1 incoming, 2 outgoing, 3 missed, 4 blocked,
 * 5 blocked manually.
 */
public class CallLogRecord {
    public long id;
    public String number;
    public long date;
    public long duration;
    public int type;
    public String name;
    public String numberType;
    /** A missed call the user has not seen yet. */
    public boolean isNew;
}
