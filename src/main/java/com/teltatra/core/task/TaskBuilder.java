/*
 * Collects the settings for a task through chained setters and turns them into a TaskImpl, which
 * copies each field at construction. An action is required, and building without one throws
 * NullPointerException. Handler, executor, extras, a TaskCallback and the Success and Failure
 * listeners are optional, but without an executor the built task cannot start.
 */
package com.teltatra.core.task;

import android.os.Bundle;
import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public class TaskBuilder<Result> {

    Bundle extras;
    Handler handler;
    ExecutorService executor;
    TaskCallback<Result> callback;
    Callable<TaskExecuteResult<Result>> action;
    Success<Result> success;
    Failure failure;

    public static <Result> TaskBuilder<Result> create() {
        return new TaskBuilder<>();
    }

    public static <Result> TaskBuilder<Result> create(Callable<TaskExecuteResult<Result>> action) {
        return new TaskBuilder<Result>().action(action);
    }

    public static <Result> TaskBuilder<Result> create(Callable<TaskExecuteResult<Result>> action, TaskCallback<Result> callback) {
        return new TaskBuilder<Result>().action(action).callback(callback);
    }

    private TaskBuilder() {
    }

    Task<Result> buildTask() {
        return new TaskImpl<>(this);
    }

    /**
     * Returns an unstarted task, so the caller can add callbacks or cancel it before calling
     * start.
     */
    public TaskFuture build() {
        return buildTask();
    }

    /**
     * Builds a fresh task on every call, so calling start twice runs the action twice. Returns
     * false if no executor was given.
     */
    public boolean start() {
        return buildTask().start();
    }

    public TaskBuilder<Result> dispatch(Handler handler) {
        this.handler = handler;
        return this;
    }

    public TaskBuilder<Result> on(ExecutorService executor) {
        this.executor = executor;
        return this;
    }

    public TaskBuilder<Result> extras(Bundle extras) {
        this.extras = extras;
        return this;
    }

    public TaskBuilder<Result> action(Callable<TaskExecuteResult<Result>> action) {
        this.action = action;
        return this;
    }

    /**
     * The wrapped runnable always counts as a success with a null result unless it throws.
     */
    public TaskBuilder<Result> action(Runnable runnable) {
        action = new WrappedRunnable<>(runnable);
        return this;
    }

    public TaskBuilder<Result> success(Success<Result> success) {
        this.success = success;
        return this;
    }

    public TaskBuilder<Result> failure(Failure failure) {
        this.failure = failure;
        return this;
    }

    public TaskBuilder<Result> callback(TaskCallback<Result> callback) {
        this.callback = callback;
        return this;
    }
}
