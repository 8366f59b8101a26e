/*
 * Receives a named event with string parameters and an int flag set.
 */
package com.teltatra.analytics;

import java.util.Map;

public interface EventSink {
    public void sendEvent(String eventName, Map<String, String> params, int flags);
}
