package com.teltatra.analytics.upload;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadScheduler {

    private static volatile UploadScheduler instance = null;
    private Context context;
    // upload tasks now running on an executor
    private final AtomicInteger activeTasks = new AtomicInteger();

    protected UploadScheduler(Context context) {
        this.context = context;
    }

    /**
     * Double-checked locking on the volatile field. The context from the first call is kept, and
     * later arguments are ignored.
     */
    public static UploadScheduler getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        synchronized (UploadScheduler.class) {
            if (instance == null) {
                instance = new UploadScheduler(context);
            }
            return instance;
        }
    }


    public void schedule(UploadTask task, ExecutorService executor) {
        if (task == null) {
            return;
        }

        // Large-flow tasks skip the upload switch, but every task is refused while the network
        // flag is off. A refused task is completed with failure on the caller's thread, not
        // dropped.
        if ((!task.isLargeFlow() && !isUploadReady()) || !canUploadNow()) {
            /**
             * 不需要上传或者网络限制上传，直接完成通知任务执行错误
             */
            task.onDone(false, null);
            return;
        }

        // The executor must be non-null once the task passes the checks.
        executor.execute(new UploadRunnable(context, task) {
            @Override
            public void run() {
                activeTasks.incrementAndGet();
                try {
                    super.run();
                } finally {
                    activeTasks.decrementAndGet();
                }
            }
        });
    }

    /**
     * Asked from a finishing task's callback, so that task itself still counts.
     */
    public boolean isIdle() {
        return activeTasks.get() <= 1;
    }

    /**
     * True in the process that uploads stored events; events of other processes are marked
     * realtime, and realtime tasks pass the upload switch.
     */
    public boolean isUploadProcess() {
        return isUploadReady();
    }

    /**
     * 设置是否上传
     *
     * @param enabled true:是，false:否
     */
    public synchronized void setup(boolean enabled) {
        uploadEnabled = enabled;
    }

    /**
     * 网络是否允许上传
     *
     * @return true:允许，false:不允许
     */
    public synchronized boolean canUploadNow() {
        return networkAllowed;
    }

    /**
     * 是否允许上传
     *
     * @return true:允许 false:不允许
     */
    public synchronized boolean isUploadReady() {
        return uploadEnabled;
    }

    /**
     * 是否允许上传
     */
    private boolean uploadEnabled = true;

    /**
     * 网络是否允许上传
     */
    private boolean networkAllowed = true;
}
