/*
 * Schedules in-memory event lists for immediate upload as LargeFlowUploadTask instances on a
 * separate, lazily created pool. Nothing is written to storage here, so the queue bound is kept by
 * discarding queued work rather than deferring it.
 */
package com.teltatra.analytics.upload;

import android.content.Context;

import com.teltatra.analytics.dispatch.EventRecord;
import com.teltatra.analytics.dispatch.UploadConfig;
import com.teltatra.analytics.util.Logger;
import com.teltatra.core.threadpool.CVExecutorService;
import com.teltatra.core.threadpool.CVThreadPoolExecutor;
import com.teltatra.core.threadpool.PriorityComparator;

import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

public class LargeFlowUploadManager {
    private Context context;

    private static volatile LargeFlowUploadManager instance = null;

    private static volatile CVExecutorService executor = null;

    private static Object lock = new Object();

    /**
     * Double-checked creation under the lock. The pool size comes from getLargeFlowThreadPoolSize,
     * or is 2 when there is no config.
     */
    static CVExecutorService getExecutor() {
        if (executor == null) {
            synchronized (lock) {
                if (executor == null) {
                    int poolSize = 2;

                    UploadConfig strategy = UploadConfig.getInstance();
                    if (strategy != null) {
                        poolSize = strategy.getLargeFlowThreadPoolSize();
                    }
                    if (Logger.isLogEnabled()) {
                        Logger.logInfo("largeFlow thread pool size : " + poolSize);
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
     * Only the Context from the first call is kept.
     */
    public static LargeFlowUploadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LargeFlowUploadManager.class) {
                if (instance == null) {
                    instance = new LargeFlowUploadManager(context);
                }
            }
        }
        return instance;
    }

    private LargeFlowUploadManager(Context context) {
        this.context = context;
    }


    public void upload(List<EventRecord> list) {
        if (list == null) {
            return;
        }
        if (Logger.isLogEnabled()) {
            Logger.logInfo("largeFlow LargeFlowRecordUploadManager doUpload ---------");
        }
        // With more than 20 tasks waiting, one queued task is removed and never runs: the head in
        // PriorityComparator order. The new list is then queued at its expense, and errors from
        // the removal are ignored.
        if (getExecutor().getQueue().size() > 20) {
            try {
                getExecutor().getQueue().poll();
            } catch (Throwable ignored) {
            }
        }
        // An empty list is still scheduled, but its task's buildRequest returns null.
        LargeFlowUploadTask task = new LargeFlowUploadTask(list);
        UploadScheduler.getInstance(context).schedule(task, getExecutor());
    }
}
