/*
 * Handle for one request's execution that can be enqueued, executed or cancelled.
 */
package com.teltatra.tup;

public interface TUPCall extends Cloneable {
    void cancel();

    void enqueue();

    Object execute();

    ATUPRequest request();
}
