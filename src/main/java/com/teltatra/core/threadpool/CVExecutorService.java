package com.teltatra.core.threadpool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;

public interface CVExecutorService extends ExecutorService {
    BlockingQueue<Runnable> getQueue();
}
