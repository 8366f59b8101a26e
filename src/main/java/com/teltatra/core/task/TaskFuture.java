/*
 * Controls a task from outside: starting, cancelling, status queries and callback wiring. The
 * status constants are implicitly static final. A task starts IDLE, becomes RUNNING, then ends as
 * SUCCESS, FAILURE or CANCELLED, and Task's isFinished counts only SUCCESS and FAILURE.
 */
package com.teltatra.core.task;

import android.os.Bundle;
import android.os.Handler;

import java.util.concurrent.ExecutorService;

public interface TaskFuture<Result> {

    public int IDLE = 0x00;
    public int RUNNING = 0x01;
    public int CANCELLED = 0x02;
    public int FAILURE = 0x03;
    public int SUCCESS = 0x04;

    public boolean start();

    public boolean cancel();

    public boolean isCancelled();

    public boolean isFinished();

    public int getStatus();

    public void addCallback(TaskCallback<Result> callback);

    public void removeCallback(TaskCallback<Result> callback);

    public void setHandler(Handler handler);

    public void setExecutor(ExecutorService executor);

    public void setExtras(Bundle extras);
}
