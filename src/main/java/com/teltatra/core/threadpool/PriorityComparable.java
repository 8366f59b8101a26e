package com.teltatra.core.threadpool;

/**
 * A job that a priority queue orders: higher priority first, then the smaller sequence.
 */
public interface PriorityComparable {
    enum Priority {
        IMMEDIATE, NORMAL, LOW
    }

    Priority priority();

    int sequence();
}
