/*
 * Read-only record of one past call: the party called, its direction, start time, duration,
 * reason, success flag, tags, call id and contact token. All values are set once in the
 * constructor and have no setters.
 */
package com.renvevex.libballyhooj.client.models;

import com.renvevex.libballyhooj.model.Callable;

import java.util.Date;

public class RecentCall {

    /**
     * Raw Callable, so it can hold any Callable subtype, such as a contact or a group.
     */
    private Callable callable;
    private boolean isOutgoing;
    private Date startTime;
    /**
     * Stored as given, without checking its range or unit.
     */
    private int duration;
    private String reason;
    private boolean isSuccessful;
    private String[] tags;
    private String callId;
    private String contactToken;

    public RecentCall(Callable callable, boolean isOutgoing, Date startTime, int duration,
                      String reason, boolean isSuccessful, String[] tags, String callId, String contactToken) {
        this.callable = callable;
        this.isOutgoing = isOutgoing;
        this.startTime = startTime;
        this.duration = duration;
        this.reason = reason;
        this.isSuccessful = isSuccessful;
        this.tags = tags;
        this.callId = callId;
        this.contactToken = contactToken;
    }

    public Callable getCallable() {
        return callable;
    }

    public boolean isOutgoing() {
        return isOutgoing;
    }

    public Date getStartTime() {
        return startTime;
    }

    public int getDuration() {
        return duration;
    }

    public String getReason() {
        return reason;
    }

    public boolean isSuccessful() {
        return isSuccessful;
    }

    /**
     * Returns the same array passed to the constructor, so changing its elements changes this
     * record.
     */
    public String[] getTags() {
        return tags;
    }

    public String getCallId() {
        return callId;
    }

    public String getContactToken() {
        return contactToken;
    }
}
