/*
 * Holds what onExecute produced and whether it succeeded. It starts unsuccessful with a null
 * value, and Task reports failure unless setSuccess(true) was called. The setters return this for
 * chaining.
 */
package com.teltatra.core.task;

public class TaskExecuteResult<Result> {
    private boolean mSuccess = false;
    private Result mResult;

    public TaskExecuteResult<Result> setSuccess(boolean success) {
        mSuccess = success;
        return this;
    }

    public TaskExecuteResult<Result> setResult(Result result) {
        mResult = result;
        return this;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public Result getResult() {
        return mResult;
    }
}
