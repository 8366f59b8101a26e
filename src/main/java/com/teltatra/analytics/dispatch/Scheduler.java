/*
 * Shares one two-thread scheduled executor across the queues, keyed by integer task ids so that a
 * repeating task can be restarted or cancelled by id. getInstance builds the SchedulerImpl
 * singleton lazily. scheduleRepeating cancels any task already stored under the same id before
 * starting a fixed-rate one, so rescheduling resets the timer instead of stacking copies. One-shot
 * work goes through post and postDelayed, which keep no handle.
 */
package com.teltatra.analytics.dispatch;

import android.util.SparseArray;

import com.teltatra.analytics.util.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Scheduler {

    /**
     * 是否强制执行最小发送间隔
     */
    public static boolean enforceMinInterval = true;

    /**
     * Guarded by the static synchronized getInstance.
     */
    protected static Scheduler instance;

    public synchronized static Scheduler getInstance() {
        if (instance == null) {
            instance = new SchedulerImpl();
        }
        return instance;
    }

    /**
     * start and restart a repeating timed task.
     *
     * @param taskId   唯一id
     * @param command  任务内容
     * @param delay    首次执行延迟(ms)
     * @param interval 发送间隔(ms)
     */
    public abstract void scheduleRepeating(int taskId, Runnable command, long delay, long interval);

    public abstract void cancelTask(int taskId, boolean mayInterruptWhenRunning);

    public abstract void post(Runnable command);

    public abstract void postDelayed(Runnable command, long delay);

    /**
     * Creates numbered beacon threads.
     */
    public class BeaconThreadFactory implements ThreadFactory {

        /**
         * Starts at 1, so threads are named beacon-thread-1, beacon-thread-2 and so on.
         */
        private final AtomicInteger threadCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // Returns null after logging when creating the thread throws, including
            // OutOfMemoryError.
            Thread t = null;
            try {
                t = new Thread(r, "beacon-thread-" + threadCount.getAndIncrement());
            } catch (Exception | OutOfMemoryError e) {
                Logger.logException(e);
            }
            return t;
        }
    }

    /**
     * 调度器实现
     */
    static class SchedulerImpl extends Scheduler {
        /**
         * futures maps each task id to the handle of its repeating task; every access runs under
         * this object's monitor, since SparseArray is not thread-safe.
         */
        ScheduledExecutorService executor = null;
        SparseArray<ScheduledFuture<?>> futures = null;
        boolean shutdown = false;

        public SchedulerImpl() {
            // At most two tasks run at once across all sinks.
            executor = Executors.newScheduledThreadPool(2, new BeaconThreadFactory());
            futures = new SparseArray<>();
        }

        @Override
        public synchronized void scheduleRepeating(int taskId, Runnable command, long delay, long interval) {

            if (shutdown) {
                return;
            }
            if (command == null) {
                return;
            }
            // A negative first delay runs the task at once.
            if (delay <= 0) {
                delay = 0;
            }

            // 确保最小间隔不低于10秒
            if (enforceMinInterval && interval <= 10000) {
                // Example: a 5000 ms interval becomes 10000 ms, while 60000 ms passes through
                // unchanged.
                interval = 10000;
            }

            // Cancels any earlier task with this id first, so the new schedule replaces it.
            cancelTask(taskId, true);
            ScheduledFuture<?> future = executor.scheduleAtFixedRate(command, delay, interval, TimeUnit.MILLISECONDS);
            if (future != null) {
                futures.put(taskId, future);
            }
        }

        /**
         * Cancels a previously scheduled task.
         *
         * @param taskId                  任务id
         * @param mayInterruptWhenRunning 中断当前正在执行的线程
         */
        @Override
        public synchronized void cancelTask(int taskId, boolean mayInterruptWhenRunning) {
            if (shutdown) {
                return;
            }
            // The id is removed even when its task was already cancelled or absent, so a later
            // scheduleRepeating starts fresh.
            ScheduledFuture<?> future = futures.get(taskId);
            if (future != null && !future.isCancelled())
                future.cancel(mayInterruptWhenRunning);
            futures.remove(taskId);
        }

        @Override
        public synchronized void post(Runnable command) {
            if (shutdown) {
                return;
            }
            if (command == null) {
                return;
            }
            executor.execute(command);
        }

        @Override
        public synchronized void postDelayed(Runnable command, long delay) {
            if (shutdown) {
                return;
            }
            if (command == null) {
                return;
            }
            if (delay <= 0)
                delay = 0;

            executor.schedule(command, delay, TimeUnit.MILLISECONDS);
        }
    }
}
