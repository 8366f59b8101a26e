package com.teltatra.core.threadpool;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * The process's shared executors: core tasks, network calls ordered by priority (plus a separate
 * pool for high-priority calls), background work and the main thread.
 */
public class CVExecutorSupplier {
    private static volatile CVExecutorSupplier sInstance;

    private final CVExecutorService mCoreTaskExecutor = new CVThreadPoolExecutor("core", 2,
            CVThreadPoolExecutor.POOL_PRIORITY.NORMAL, new LinkedBlockingQueue<Runnable>());
    private final CVExecutorService mNetworkExecutor = new CVThreadPoolExecutor("network", 3,
            CVThreadPoolExecutor.POOL_PRIORITY.NORMAL,
            new PriorityBlockingQueue<Runnable>(11, PriorityComparator.DEFAULT));
    private final CVExecutorService mHighPriorityNetworkExecutor = new CVThreadPoolExecutor("network-high", 2,
            CVThreadPoolExecutor.POOL_PRIORITY.NORMAL,
            new PriorityBlockingQueue<Runnable>(11, PriorityComparator.DEFAULT));
    private final CVExecutorService mBackgroundExecutor = new CVThreadPoolExecutor("background", 2,
            CVThreadPoolExecutor.POOL_PRIORITY.BACKGROUND, new LinkedBlockingQueue<Runnable>());
    private final MainThreadExecutor mMainThreadExecutor = new MainThreadExecutor();

    public static CVExecutorSupplier getInstance() {
        if (sInstance == null) {
            synchronized (CVExecutorSupplier.class) {
                if (sInstance == null) {
                    sInstance = new CVExecutorSupplier();
                }
            }
        }
        return sInstance;
    }

    private CVExecutorSupplier() {
    }

    public CVExecutorService getCoreTaskExecutor() {
        return mCoreTaskExecutor;
    }

    public CVExecutorService getNetworkExecutor() {
        return mNetworkExecutor;
    }

    public CVExecutorService getHighPriorityNetworkExecutor() {
        return mHighPriorityNetworkExecutor;
    }

    public MainThreadExecutor getMainThreadExecutor() {
        return mMainThreadExecutor;
    }

    public static CVExecutorService forCoreTasks() {
        return getInstance().mCoreTaskExecutor;
    }

    public static CVExecutorService forBackgroundTasks() {
        return getInstance().mBackgroundExecutor;
    }

    /**
     * The looper of the shared CoreHandlerThread.
     */
    public static Looper getLooperForRunShortTime() {
        return CoreHandlerThread.getInstance().getLooper();
    }

    public static final class MainThreadExecutor implements Executor {
        @Override
        public void execute(Runnable command) {
            execute(command, 0);
        }

        public void execute(Runnable command, long delayMs) {
            new Handler(Looper.getMainLooper()).postDelayed(command, delayMs);
        }
    }
}
