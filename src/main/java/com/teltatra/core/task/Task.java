/*
 * Runs a one-shot unit of work on an ExecutorService and reports its lifecycle to registered
 * callbacks. start submits the task once, the executor calls run, and run invokes the subclass's
 * onExecute and routes the outcome to notifySuccess or notifyFailure. cancel can step in until the
 * task finishes. Status moves from IDLE to RUNNING and then to SUCCESS, FAILURE or CANCELLED. Each
 * notify method snapshots the callback list and delivers events through the Handler's thread when
 * one is set, or directly on the calling thread otherwise.
 */
package com.teltatra.core.task;

import android.os.Bundle;
import android.os.Handler;

import com.teltatra.core.threadpool.PriorityComparable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Task<Result> implements TaskFuture<Result>, PriorityComparable, Runnable {
    /**
     * Shared by every task, and each new instance takes the next value, so the first task created
     * gets 1.
     */
    private static AtomicInteger sSequenceGenerator = new AtomicInteger();

    private List<TaskCallback<Result>> mCallbacks;
    private Handler mHandler;
    /**
     * Starts at IDLE; only the notify methods change it.
     */
    private int mStatus = IDLE;
    ExecutorService executor;
    /**
     * Passed unchanged to every callback and may be null.
     */
    public Bundle mExtras;
    /**
     * Kept so that cancel can ask the executor to drop the task if it has not begun running yet.
     */
    private Future<?> mFuture;
    /**
     * Set once the task is submitted, so a second start throws instead of submitting the same
     * Runnable again.
     */
    private volatile boolean mConsumed;
    public Integer mSequence = sSequenceGenerator.incrementAndGet();

    {
        mCallbacks = new ArrayList<>();
    }

    @Override
    public boolean start() {
        if (mConsumed) {
            throw new IllegalStateException("task has been executed already");
        }
        // Without an executor nothing is submitted, the task stays unconsumed and start returns
        // false, so it can be started later after setExecutor.
        if (executor != null) {
            mFuture = executor.submit(this);
            mConsumed = true;
        }
        return mConsumed;
    }

    @Override
    public boolean cancel() {
        // A task already cancelled or finished is left alone. An IDLE or RUNNING task, including
        // one never started, is marked CANCELLED.
        if (isFinished() || isCancelled()) {
            return false;
        } else {
            // Passing false means a running onExecute is not interrupted; it completes, and run
            // then drops its outcome because the status is already CANCELLED.
            if (mFuture != null) {
                mFuture.cancel(false);
            }
            notifyCancelled();
            return true;
        }
    }

    @Override
    public boolean isCancelled() {
        return mStatus == CANCELLED;
    }

    @Override
    public boolean isFinished() {
        return mStatus == FAILURE || mStatus == SUCCESS;
    }

    @Override
    public int getStatus() {
        return mStatus;
    }

    @Override
    public void addCallback(TaskCallback<Result> callback) {
        if (callback == null) {
            return;
        }
        synchronized (mCallbacks) {
            if (mCallbacks.contains(callback)) {
                return;
            }
            mCallbacks.add(callback);
        }
    }

    @Override
    public void removeCallback(TaskCallback<Result> callback) {
        if (mCallbacks != null) {
            synchronized (mCallbacks) {
                mCallbacks.remove(callback);
            }
        }
    }

    @Override
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void setExtras(Bundle extras) {
        mExtras = extras;
    }

    @Override
    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public final void run() {
        // A task cancelled before the executor reached it exits without firing any callback.
        if (isCancelled()) {
            return;
        }
        notifyStarted();

        TaskExecuteResult<Result> result = null;
        Exception error = null;
        try {
            result = onExecute();
        } catch (Exception e) {
            error = e;
        }
        // Checked again because cancel may have run while onExecute was working, and in that case
        // the outcome is discarded.
        if (isCancelled()) {
            return;
        }

        // A null result, or one not marked successful, also counts as failure, and the throwable
        // passed on is then null. For example, returning new TaskExecuteResult().setResult(x)
        // without setSuccess(true) reports failure with a null throwable.
        if (error != null || result == null || !result.isSuccess()) {
            notifyFailure(error);
        } else {
            notifySuccess(result.getResult());
        }
    }

    public abstract TaskExecuteResult<Result> onExecute() throws Exception;

    @Override
    public Priority priority() {
        return PriorityComparable.Priority.NORMAL;
    }

    @Override
    public int sequence() {
        return mSequence;
    }

    /**
     * The status is set before dispatch, so getStatus already reports CANCELLED when callbacks
     * run. With no Handler, the callbacks run on the thread that called cancel.
     */
    void notifyCancelled() {
        mStatus = CANCELLED;
        if (mCallbacks != null) {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        List<TaskCallback<Result>> temp;
                        // Copying under the lock lets callbacks add or remove callbacks during
                        // delivery without a ConcurrentModificationException.
                        synchronized (mCallbacks) {
                            temp = new ArrayList<>(mCallbacks);
                        }

                        for (TaskCallback<Result> callback : temp) {
                            callback.onCancelled(Task.this, mExtras);
                        }
                    }
                });
            } else {
                List<TaskCallback<Result>> temp;
                synchronized (mCallbacks) {
                    temp = new ArrayList<>(mCallbacks);
                }
                for (TaskCallback<Result> callback : temp) {
                    callback.onCancelled(this, mExtras);
                }
            }
        }
    }

    /**
     * Called from run on the executor thread, so without a Handler, onStarted runs there too.
     */
    void notifyStarted() {
        if (isCancelled()) {
            return;
        }
        mStatus = RUNNING;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    List<TaskCallback<Result>> temp;
                    synchronized (mCallbacks) {
                        temp = new ArrayList<>(mCallbacks);
                    }

                    for (TaskCallback<Result> callback : temp) {
                        callback.onStarted(Task.this, mExtras);
                    }
                }
            });
        } else {
            List<TaskCallback<Result>> temp;
            synchronized (mCallbacks) {
                temp = new ArrayList<>(mCallbacks);
            }
            for (TaskCallback<Result> callback : temp) {
                callback.onStarted(this, mExtras);
            }
        }
    }

    void notifyFailure(final Throwable throwable) {
        // Once the task is cancelled, a late outcome neither changes the status nor reaches the
        // callbacks.
        if (isCancelled()) {
            return;
        }
        mStatus = FAILURE;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    List<TaskCallback<Result>> temp;
                    synchronized (mCallbacks) {
                        temp = new ArrayList<>(mCallbacks);
                    }

                    for (TaskCallback<Result> callback : temp) {
                        callback.onFailure(Task.this, throwable, mExtras);
                    }
                }
            });
        } else {
            List<TaskCallback<Result>> temp;
            synchronized (mCallbacks) {
                temp = new ArrayList<>(mCallbacks);
            }
            for (TaskCallback<Result> callback : temp) {
                callback.onFailure(this, throwable, mExtras);
            }
        }
    }

    void notifySuccess(final Result result) {
        if (isCancelled()) {
            return;
        }
        mStatus = SUCCESS;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    List<TaskCallback<Result>> temp;
                    synchronized (mCallbacks) {
                        temp = new ArrayList<>(mCallbacks);
                    }

                    for (TaskCallback<Result> callback : temp) {
                        callback.onSuccess(Task.this, result, mExtras);
                    }
                }
            });
        } else {
            List<TaskCallback<Result>> temp;
            synchronized (mCallbacks) {
                temp = new ArrayList<>(mCallbacks);
            }
            for (TaskCallback<Result> callback : temp) {
                callback.onSuccess(this, result, mExtras);
            }
        }
    }
}
