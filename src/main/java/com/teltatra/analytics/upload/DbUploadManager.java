/*
 * Process-wide entry point for sending events that were stored in the local database.
 * triggerUpload creates a DbUploadTask and hands it to UploadScheduler on this class's own lazily
 * built pool. When that task reports a successful finish, onUploadFinished may chain one more
 * task. Queue-length checks on the pool cap how many of these tasks pile up.
 */
package com.teltatra.analytics.upload;

import android.content.Context;

import com.teltatra.analytics.dispatch.UploadConfig;
import com.teltatra.analytics.util.Logger;
import com.teltatra.core.threadpool.CVExecutorService;
import com.teltatra.core.threadpool.CVThreadPoolExecutor;
import com.teltatra.core.threadpool.PriorityComparator;

import java.util.concurrent.PriorityBlockingQueue;

public class DbUploadManager implements UploadCallback {

    private Context context;

    private static volatile DbUploadManager instance = null;

    private static volatile CVExecutorService executor = null;

    private static Object lock = new Object();

    /**
     * 上传锁仓数据线程池
     */
    public static CVExecutorService getExecutor() {
        // Double-checked lazy creation: the volatile field lets callers skip the lock once the
        // pool exists, and the second check stops two threads from both building it. The size
        // comes from UploadConfig, or is 2 when there is no config, and is fixed once built.
        if (executor == null) {
            synchronized (lock) {
                if (executor == null) {
                    int poolSize = 2;

                    UploadConfig strategy = UploadConfig.getInstance();
                    if (strategy != null) {
                        poolSize = strategy.getNormalThreadPoolSize();
                    }
                    if (Logger.isLogEnabled()) {
                        Logger.logInfo("common thread pool size : " + poolSize);
                    }

                    executor = new CVThreadPoolExecutor(
                            poolSize,
                            CVThreadPoolExecutor.POOL_PRIORITY.BACKGROUND,
                            new PriorityBlockingQueue(11, PriorityComparator.DEFAULT));
                }
            }
        }
        return executor;
    }


    /**
     * Only the Context from the first call is kept; contexts passed on later calls are ignored.
     */
    public static DbUploadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DbUploadManager.class) {
                if (instance == null) {
                    instance = new DbUploadManager(context);
                }
            }
        }
        return instance;
    }

    private DbUploadManager(Context context) {
        this.context = context;
    }


    /**
     * 发起上传任务
     */
    public void triggerUpload() {
        // With more than 10 tasks already waiting, the trigger is dropped instead of queued.
        if (getExecutor().getQueue().size() > 10) {
            return;
        }
        DbUploadTask task = new DbUploadTask(context);
        task.setCallback(this);
        UploadScheduler.getInstance(context).schedule(task, getExecutor());
    }

    @Override
    public void onUploadFinished(int type, int count, long latency, long triggerId, boolean success, String errorMsg) {
        if (success && // 发送成功的情况下 && 队列无任务执行
                UploadScheduler.getInstance(context).isIdle() &&//任务执行队列无更多任务
                getExecutor().getQueue().size() <= 3//任务队列未执行任务不超过三笔
        ) {
            DbUploadTask task = new DbUploadTask(context);
            // With false, the follow-up sends new records only when at least half the configured
            // batch is waiting. No callback is set on it, so its finish does not chain yet another
            // task.
            task.setUploadAllowed(false);
            UploadScheduler.getInstance(context).schedule(task, getExecutor());
        }
    }
}
