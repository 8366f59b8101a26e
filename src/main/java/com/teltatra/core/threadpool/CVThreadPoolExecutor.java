/*
 * Runs tasks on a fixed number of threads made by CommandThreadFactory at an Android thread
 * priority, taking work from a queue the caller supplies. With a PriorityComparator queue, tasks
 * given to submit keep their order, because newTaskFor wraps a PriorityComparable in a FutureTask
 * that forwards its priority and sequence. Tasks given to execute reach the queue unwrapped.
 */
package com.teltatra.core.threadpool;

import android.os.Process;

import com.teltatra.core.threadpool.lib.CommandThreadFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A fixed-size pool whose idle threads end after a minute. submit keeps the priority of a
 * PriorityComparable task, so a PriorityComparator queue still orders it.
 */
public class CVThreadPoolExecutor extends ThreadPoolExecutor implements CVExecutorService {

    public enum POOL_PRIORITY {
        NORMAL(Process.THREAD_PRIORITY_DEFAULT),
        BACKGROUND(Process.THREAD_PRIORITY_BACKGROUND);

        final int threadPriority;

        POOL_PRIORITY(int threadPriority) {
            this.threadPriority = threadPriority;
        }
    }

    public CVThreadPoolExecutor(int poolSize, POOL_PRIORITY priority, BlockingQueue<Runnable> queue) {
        // Threads are named after the lower-cased constant, e.g. BACKGROUND gives "background".
        this(priority.name().toLowerCase(), poolSize, priority, queue);
    }

    public CVThreadPoolExecutor(String name, int poolSize, POOL_PRIORITY priority, BlockingQueue<Runnable> queue) {
        super(poolSize, poolSize, 60, TimeUnit.SECONDS, queue,
                new CommandThreadFactory(name, priority.threadPriority));
        // Core and maximum size are equal, so the pool never exceeds poolSize; this call also lets
        // core threads exit after 60 idle seconds.
        allowCoreThreadTimeOut(true);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        // Without this, submit would queue a plain FutureTask that PriorityComparator ranks as
        // NORMAL with sequence 0.
        if (runnable instanceof PriorityComparable) {
            return new PriorityFutureTask<>(runnable, value);
        }
        return super.newTaskFor(runnable, value);
    }

    static final class PriorityFutureTask<T> extends FutureTask<T> implements PriorityComparable {
        private final PriorityComparable mTask;

        PriorityFutureTask(Runnable runnable, T value) {
            super(runnable, value);
            mTask = (PriorityComparable) runnable;
        }

        @Override
        public Priority priority() {
            return mTask.priority();
        }

        @Override
        public int sequence() {
            return mTask.sequence();
        }
    }
}
