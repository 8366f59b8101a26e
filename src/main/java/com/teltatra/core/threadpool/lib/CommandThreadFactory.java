/*
 * Builds named pool threads that set their Android scheduling priority when they start, then run
 * the given task.
 */
package com.teltatra.core.threadpool.lib;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class CommandThreadFactory implements ThreadFactory {
    /**
     * Numbering starts at 1 and is atomic, since several threads may call newThread; pool "io"
     * yields "TP-io-1", then "TP-io-2".
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private String threadPoolName;
    private int priority;


    public CommandThreadFactory(String name, int threadPriority) {
        this.threadPoolName = name;
        this.priority = threadPriority;
    }

    public CommandThreadFactory(String name) {
        this(name, Process.THREAD_PRIORITY_DEFAULT);
    }

    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, createThreadName()) {
            @Override
            public void run() {
                try {
                    // This runs on the new thread itself, because the priority applies to the
                    // calling thread; any failure is ignored and the task still runs.
                    Process.setThreadPriority(priority);
                } catch (Throwable e) {
                    //ignore
                }
                super.run();
            }
        };
    }

    protected String createThreadName() {
        return "TP-" + threadPoolName + "-" + threadNumber.getAndIncrement();
    }
}
