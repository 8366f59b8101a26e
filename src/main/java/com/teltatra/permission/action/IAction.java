/*
 * Handle that a running step uses to continue or stop the chain: goNext runs the next queued step,
 * and cancel reports the permissions as denied.
 */
package com.teltatra.permission.action;

public interface IAction {
    void goNext();

    void cancel();
}
