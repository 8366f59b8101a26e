package com.tencent.common.manifest;

/**
 * A named event with one argument, handed by EventEmiter to the receivers of that name.
 */
public class EventMessage {
    public final String eventName;
    public final Object arg;

    public EventMessage(String eventName, Object arg) {
        this.eventName = eventName;
        this.arg = arg;
    }
}
