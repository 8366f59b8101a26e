/*
 * The concrete task built by TaskBuilder runs the builder's Callable and, besides the
 * TaskCallback, calls the optional Success and Failure listeners. Those listeners run directly on
 * the thread that reports the outcome, before the TaskCallbacks are notified, and are not routed
 * through the Handler. Each override repeats the cancellation check, so a cancelled task skips the
 * listeners as well.
 */
package com.teltatra.core.task;

import java.util.concurrent.Callable;

final class TaskImpl<Result> extends Task<Result> {

    public final Success<Result> success;
    public final Failure failure;
    public final Callable<TaskExecuteResult<Result>> action;

    public TaskImpl(TaskBuilder<Result> builder) {
        if (builder.action == null) {
            throw new NullPointerException("action can not be null.");
        }
        action = builder.action;
        success = builder.success;
        failure = builder.failure;

        setExtras(builder.extras);
        addCallback(builder.callback);

        setHandler(builder.handler);
        setExecutor(builder.executor);
    }

    @Override
    public TaskExecuteResult<Result> onExecute() throws Exception {
        return action.call();
    }

    @Override
    void notifySuccess(Result result) {
        if (isCancelled()) {
            return;
        }
        if (success != null) {
            success.onSuccess(result, mExtras);
        }
        super.notifySuccess(result);
    }

    @Override
    void notifyFailure(Throwable throwable) {
        if (isCancelled()) {
            return;
        }
        if (failure != null) {
            failure.onFailure(throwable, mExtras);
        }
        super.notifyFailure(throwable);
    }
}
