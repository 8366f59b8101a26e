/*
 * Listener for a task's successful result, given along with its extras.
 */
package com.teltatra.core.task;

import android.os.Bundle;

public interface Success<Result> {
    public void onSuccess(Result result, Bundle extras);
}
