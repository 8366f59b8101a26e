/*
 * Serializable holder for one analytics event. EventStore turns it into bytes for database rows
 * and restores it from them. Setting flags also derives the priority that EventStore stores
 * alongside each row.
 */
package com.teltatra.analytics.dispatch;

import java.io.Serializable;
import java.util.Map;

public class EventRecord implements Serializable {


    /**
     * Defaults to -1. After loading from the database, EventStore puts the row id here so the
     * caller can delete that row later.
     */
    private long timestamp = -1L;
    /**
     * EventRecordFactory stores the event name here.
     */
    private String userAgent;
    /**
     * Records built by EventRecordFactory use source 0, which is the only source that toPayload
     * converts.
     */
    private int source;
    private long createdAt;
    private Map<String, String> params;
    private int priority = 3;
    private int flags;

    public synchronized long getTimestamp() {
        return timestamp;
    }

    /**
     * Bit 2 wins over 4, and 4 wins over 8. For example, flags 6 give priority 0 and flags 8 give
     * 9. Flags with none of these bits, such as 0 or 0x10, leave the previous priority, which is 3
     * by default.
     */
    public synchronized void setFlags(int flags) {
        this.flags = flags;

        // the priority follows the first matching flag bit
        if ((flags & 2) != 0) {
            this.priority = 0;
        } else if ((flags & 4) != 0) {
            this.priority = 2;
        } else if ((flags & 8) != 0) {
            this.priority = 9;
        }
    }

    public synchronized void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public synchronized void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public synchronized void setParams(Map<String, String> params) {
        this.params = params;
    }

    public synchronized Map<String, String> getParams() {
        return params;
    }

    public synchronized void setSource(int source) {
        this.source = source;
    }

    public synchronized void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public synchronized String getUserAgent() {
        return userAgent;
    }

    public synchronized int getFlags() {
        return flags;
    }

    public synchronized int getPriority() {
        return priority;
    }

    public synchronized long getCreatedAt() {
        return createdAt;
    }

    public synchronized int getSource() {
        return source;
    }


}
