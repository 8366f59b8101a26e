/*
 * Adapts a Runnable to the Callable form that Task expects and returns a successful result with no
 * value. If run throws, the exception propagates and Task reports failure.
 */
package com.teltatra.core.task;

import java.util.concurrent.Callable;

public class WrappedRunnable<Result> implements Callable<TaskExecuteResult<Result>> {

    private Runnable runnable;

    public WrappedRunnable(Runnable r) {
        runnable = r;
    }

    @Override
    public TaskExecuteResult<Result> call() throws Exception {
        TaskExecuteResult<Result> res = new TaskExecuteResult<>();
        res.setSuccess(true);
        runnable.run();
        return res;
    }
}
