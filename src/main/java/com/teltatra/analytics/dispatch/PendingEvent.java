/*
 * Holds an event received before the remote config is ready, copying its properties into a new
 * HashMap so later changes to the caller's map do not reach it.
 */
package com.teltatra.analytics.dispatch;

import java.util.HashMap;
import java.util.Map;

public class PendingEvent {
    public String eventName;
    public Map<String, String> properties;
    public int priority;

    public PendingEvent(String eventName, Map<String, String> properties, int priority) {
        this.eventName = eventName;
        if (properties != null) {
            this.properties = new HashMap<>();
            this.properties.putAll(properties);
        }
        this.priority = priority;
    }
}
