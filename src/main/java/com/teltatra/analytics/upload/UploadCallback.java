package com.teltatra.analytics.upload;

/**
 * Reports the outcome of one upload. Fields a task does not track may be zero.
 */
public interface UploadCallback {
    /**
     * Called when an upload has finished.
     */
    void onUploadFinished(int type, int count,
                          long latency, long triggerId, boolean success, String errorMsg);
}
