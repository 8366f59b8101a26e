/*
 * Contract for an upload job: buildRequest returns the request to send or null, onDone receives
 * the outcome and response struct, and isLargeFlow defaults to false.
 */
package com.teltatra.analytics.upload;

import com.teltatra.tup.TUPRequest;
import com.teltatra.tup.tars.TarsStruct;

/**
 * 描述：上报任务
 */
public abstract class UploadTask {

    public abstract void onDone(boolean success, TarsStruct response);

    public boolean isLargeFlow() {
        return false;
    }

    public abstract TUPRequest buildRequest();
}
