/*
 * Contract shared by the three event queues: start timers, toggle, flush and accept records.
 */
package com.teltatra.analytics.dispatch;

/**
 * 事件队列接口
 */
public interface EventSink {

    void start();

    void setEnabled(boolean newEnabled);

    void flush(boolean immediate, boolean includeDatabase);

    boolean addEvent(EventRecord e);
}
