/*
 * Lazily creates one HandlerThread with double-checked locking. The volatile field, and starting
 * the thread before publishing it, mean no caller gets an unstarted instance. The thread is never
 * quit here.
 */
package com.teltatra.core.threadpool;

import android.os.HandlerThread;

/**
 * One shared, started HandlerThread for short jobs posted from anywhere in the process.
 */
public class CoreHandlerThread extends HandlerThread {
    private static volatile CoreHandlerThread sInstance;

    private CoreHandlerThread() {
        super("CoreHandlerThread");
    }

    public static CoreHandlerThread getInstance() {
        if (sInstance == null) {
            synchronized (CoreHandlerThread.class) {
                if (sInstance == null) {
                    CoreHandlerThread thread = new CoreHandlerThread();
                    thread.start();
                    sInstance = thread;
                }
            }
        }
        return sInstance;
    }
}
