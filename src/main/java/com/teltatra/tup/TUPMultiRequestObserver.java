/*
 * Batch-level callback invoked after the sub-requests' transformers have been notified.
 */
package com.teltatra.tup;

public interface TUPMultiRequestObserver {
    void onFailure(TUPMultiRequest request, int code, Throwable t);

    void onSuccess(TUPMultiRequest request);
}
