/*
 * Call lifecycle callbacks with empty default bodies, so subclasses override only the ones they
 * need.
 */
package com.teltatra.tup;

public abstract class TUPEventListener {
    public void callFailed(TUPCall call, int resultCode, Throwable t) {

    }

    public void callStart(TUPCall call) {
    }

    public void callSucceeded(TUPCall call) {
    }
}
