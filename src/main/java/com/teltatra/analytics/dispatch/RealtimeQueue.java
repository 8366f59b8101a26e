/*
 * Buffers real-time EventRecords in memory, with the same count, flag-0x10 and timer rules as the
 * large-flow queue but using Scheduler task 103 and the real-time settings. A timed or
 * count-triggered flush uploads through RealTimeUploadManager when an UploadScheduler exists and
 * the network is up, and otherwise saves the batch with EventStore. flush and disabling do not
 * upload: they drain the buffer into EventStore through flushRealtime.
 */
package com.teltatra.analytics.dispatch;

import android.content.Context;

import com.teltatra.analytics.util.Logger;
import com.teltatra.analytics.upload.RealTimeUploadManager;
import com.teltatra.analytics.upload.UploadScheduler;
import com.teltatra.core.utils.net.NetStateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RealtimeQueue implements EventSink {

    protected final Context context;
    /**
     * Volatile because flushNow reads it from the scheduler's thread.
     */
    volatile boolean running = false;
    protected final List<EventRecord> pending;
    /**
     * Set when a count-triggered flush is posted, so further records do not post again until
     * flushTask clears it.
     */
    boolean flushScheduled = false;
    /**
     * Guards adding to and draining the buffer, so no record is lost between copying and clearing.
     */
    Object lock = new Object();
    /**
     * Replaced by the configured real-time delay, which is in seconds, times 1000.
     */
    private long flushIntervalMs = 60000L;


    protected Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            try {
                flushNow();
            } catch (Throwable e) {
                Logger.logException(e);
            }
            // Cleared even after an exception, so later count-triggered flushes can still be
            // posted.
            flushScheduled = false;
        }
    };

    /**
     * Posted by a non-forced flush to persist pending records instead of uploading them.
     */
    protected Runnable realtimeTask = new Runnable() {
        @Override
        public void run() {
            flushRealtime();
        }
    };


    public RealtimeQueue(Context context) {
        this.context = context;
        this.pending = Collections.synchronizedList(new ArrayList<EventRecord>(25));


    }

    @Override
    public synchronized void start() {
        // For example, a delay of 60 gives a first flush after 5000 ms and then one every 60000
        // ms. A delay of 0 or less cancels task 103.
        flushIntervalMs = UploadConfig.getInstance().getRealTimeUploadDelay() * 1000;

        if (flushIntervalMs > 0) {
            Scheduler.getInstance().scheduleRepeating(103, flushTask, 5000, flushIntervalMs);
        } else {
            Scheduler.getInstance().cancelTask(103, true);
        }
    }

    @Override
    public synchronized void setEnabled(boolean running) {

        if (this.running == running) {
            return;
        }

        if (running) {
            this.running = running;
            flushIntervalMs = UploadConfig.getInstance().getRealTimeUploadDelay() * 1000;

            if (flushIntervalMs > 0) {
                Scheduler.getInstance().scheduleRepeating(103, flushTask, 5000, flushIntervalMs);
            } else {
                Scheduler.getInstance().cancelTask(103, true);
            }
        } else {
            Scheduler.getInstance().cancelTask(103, true);
            // The forced flush goes to flushRealtime, which does not check running, so pending
            // records are written to disk before or after the flag changes.
            flush(true, false);
            this.running = running;
        }
    }

    @Override
    public synchronized void flush(boolean force, boolean handleTimer) {

        // Both branches store the buffer with EventStore, either on the caller's thread or through
        // realtimeTask on the scheduler.
        if (force == true) {
            flushRealtime();

        } else {
            Scheduler.getInstance().post(realtimeTask);
        }


    }

    @Override
    public synchronized boolean addEvent(EventRecord record) {

        if (context == null || record == null) {
            return false;
        }

        if (!isEnabled()) {
            return false;
        }

        if (Logger.isLogEnabled()) {
            Logger.logInfo("real processUA : " + record.getUserAgent());
        }

        synchronized (lock) {
            pending.add(record);
        }
        UploadConfig config = UploadConfig.getInstance();
        int count = config.getRealTimeUploadCount();
        flushIntervalMs = config.getRealTimeUploadDelay() * 1000;



        // flag 0x10 requests an immediate flush
        if ((pending.size() >= count && !flushScheduled) || ((record.getFlags() & 0x10) != 0)) {
            flushScheduled = true;
            Scheduler.getInstance().post(flushTask);
            if (flushIntervalMs > 0) {
                // Rescheduling restarts the repeating timer, so the next timed flush waits a full
                // interval.
                Scheduler.getInstance().scheduleRepeating(103, flushTask, flushIntervalMs, flushIntervalMs);
            }
        }


        return true;
    }

    protected void flushNow() {

        // While disabled, records stay in the buffer rather than being uploaded or saved.
        if (!isEnabled()) {
            return;
        }

        List<EventRecord> records = drain();

        if (records != null && records.size() > 0) {
            // Uploads only when an UploadScheduler instance exists and NetStateUtils reports a
            // usable network.
            if (UploadScheduler.getInstance(context) != null && NetStateUtils.isNetworkAble(context)) {
                RealTimeUploadManager.getInstance(context).upload(records);
            } else {
                // keep the events on disk until they can be uploaded
                EventStore.saveRecords(context, records);
            }
        }


    }


    /**
     * Persists whatever is buffered without checking running, so it also works during disabling.
     */
    protected void flushRealtime() {

        List<EventRecord> records = drain();
        if (records != null && records.size() > 0) {
            EventStore.saveRecords(context, records);
        }
    }


    /**
     * Copies and clears the buffer under the lock, so new records go into the next batch. Returns
     * null when there is nothing to take.
     */
    public List<EventRecord> drain() {
        synchronized (lock) {
            if (pending != null && pending.size() > 0) {
                List<EventRecord> back = new ArrayList<EventRecord>();
                back.addAll(pending);
                pending.clear();
                return back;
            }
        }

        return null;
    }

    public boolean isEnabled() {
        return running;
    }
}
