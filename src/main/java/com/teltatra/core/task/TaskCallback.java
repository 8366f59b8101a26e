/*
 * Receives a Task's lifecycle events with its extras, on the task's Handler thread or else on the
 * notifying thread.
 */
package com.teltatra.core.task;

import android.os.Bundle;

public interface TaskCallback<Result> {
    public void onStarted(Task task, Bundle extras);

    public void onCancelled(Task task, Bundle extras);

    public void onSuccess(Task task, Result result, Bundle extras);

    public void onFailure(Task task, Throwable throwable, Bundle extras);
}
