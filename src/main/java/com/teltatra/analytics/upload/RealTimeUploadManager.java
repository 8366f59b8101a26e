/*
 * Uploads freshly produced events at once and falls back to the database path under load. upload
 * schedules a RealTimeUploadTask on this class's own pool while at most 100 tasks wait. Otherwise
 * it saves the list with EventStore.saveRecords, the store that DbUploadTask loads from. After a
 * successful real-time send, onUploadFinished may add one DbUploadTask to the same pool so stored
 * events drain.
 */
package com.teltatra.analytics.upload;

import android.content.Context;

import com.teltatra.analytics.dispatch.EventRecord;
import com.teltatra.analytics.dispatch.EventStore;
import com.teltatra.analytics.dispatch.UploadConfig;
import com.teltatra.analytics.util.Logger;
import com.teltatra.core.threadpool.CVExecutorService;
import com.teltatra.core.threadpool.CVThreadPoolExecutor;
import com.teltatra.core.threadpool.PriorityComparator;

import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

public class RealTimeUploadManager implements UploadCallback {

    private Context context;

    private static volatile RealTimeUploadManager instance = null;

    private static volatile CVExecutorService executor = null;

    private static Object lock = new Object();

    public static RealTimeUploadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RealTimeUploadManager.class) {
                if (instance == null) {
                    instance = new RealTimeUploadManager(context);
                }
            }
        }
        return instance;
    }

    private RealTimeUploadManager(Context context) {
        this.context = context;
    }

    /**
     * Built once with double-checked locking. The size comes from getRealTimeThreadPoolSize, or
     * defaults to 2.
     */
    static CVExecutorService getExecutor() {
        if (executor == null) {
            synchronized (lock) {
                if (executor == null) {
                    int poolSize = 2;

                    UploadConfig strategy = UploadConfig.getInstance();
                    if (strategy != null) {
                        poolSize = strategy.getRealTimeThreadPoolSize();
                    }
                    if (Logger.isLogEnabled()) {
                        Logger.logInfo("real thread pool size : " + poolSize);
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

    @Override
    public void onUploadFinished(int type, int count, long latency, long triggerId, boolean success, String errorMsg) {
        // Example: a success with an idle scheduler and 2 tasks waiting schedules the database
        // task, while 4 waiting skips it.
        if (success && // 发送成功的情况下 && 队列无任务执行
                UploadScheduler.getInstance(context).isIdle() &&//任务执行队列无更多任务
                getExecutor().getQueue().size() <= 3//任务队列未执行任务不超过三笔
        ) {
            DbUploadTask task = new DbUploadTask(context);
            // The follow-up runs on this class's pool, not DbUploadManager's. It sends new records
            // only when half a batch is waiting, and it has no callback, so it chains nothing
            // further.
            task.setUploadAllowed(false);
            UploadScheduler.getInstance(context).schedule(task, getExecutor());
        }
    }

    public void upload(List<EventRecord> list) {
        if (list == null) {
            return;
        }
        if (Logger.isLogEnabled()) {
            Logger.logInfo("real RealTimeRecordUploadManager doUpload ---------");
        }
        // Above 100 waiting tasks, the events are persisted instead of dropped, so they go out
        // later in a database batch.
        if (getExecutor().getQueue().size() <= 100) {
            RealTimeUploadTask task = new RealTimeUploadTask(context, list);
            task.setCallback(this);
            UploadScheduler.getInstance(context).schedule(task, getExecutor());
        } else {
            EventStore.saveRecords(context, list);
        }
    }
}
