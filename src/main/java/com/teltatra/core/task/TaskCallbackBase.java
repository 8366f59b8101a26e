/*
 * Gives onStarted and onCancelled empty bodies, so implementers write only onSuccess and
 * onFailure, which stay abstract and must both be handled.
 */
package com.teltatra.core.task;

import android.os.Bundle;

public abstract class TaskCallbackBase<Result> implements TaskCallback<Result> {
    @Override
    public void onStarted(Task task, Bundle extras) {
    }

    @Override
    public void onCancelled(Task task, Bundle extras) {
    }

    @Override
    public abstract void onSuccess(Task task, Result result, Bundle extras);

    @Override
    public abstract void onFailure(Task task, Throwable throwable, Bundle extras);
}
