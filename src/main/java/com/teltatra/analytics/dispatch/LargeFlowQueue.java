/*
 * Buffers large-flow EventRecords in memory and hands batches to LargeFlowUploadManager. Scheduler
 * task 104 repeats the flush at the configured interval, and a flush is also posted once the
 * buffer reaches the configured count or a record carries flag 0x10. While disabled, it accepts no
 * records and flushNow does nothing; disabling first uploads what is pending.
 */
package com.teltatra.analytics.dispatch;

import android.content.Context;

import com.teltatra.analytics.util.Logger;
import com.teltatra.analytics.upload.LargeFlowUploadManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LargeFlowQueue implements EventSink {

    protected final Context context;
    /**
     * Volatile because flushNow reads it from the scheduler's thread.
     */
    volatile boolean running = false;
    protected final List<EventRecord> pending;
    /**
     * Set when a count-triggered flush is posted, so each further record does not post another one
     * before flushTask runs and clears it.
     */
    boolean flushScheduled = false;
    /**
     * Guards adding to and draining the buffer, so a batch taken by drain never loses a record
     * added at the same moment.
     */
    Object lock = new Object();
    /**
     * Replaced by the configured delay, which is in seconds, times 1000.
     */
    private long flushIntervalMs = 30000L;


    protected Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            try {
                flushNow();
            } catch (Throwable e) {
                Logger.logException(e);
            }
            // Cleared even when flushNow throws, so count-triggered flushes are not blocked for
            // good.
            flushScheduled = false;
        }
    };

    public LargeFlowQueue(Context context) {
        this.context = context;
        this.pending = Collections.synchronizedList(new ArrayList<EventRecord>(25));
    }

    @Override
    public synchronized void start() {
        // For example, a delay of 20 gives a first run after 5000 ms and then one every 20000 ms.
        // A delay of 0 or less cancels the timer.
        flushIntervalMs = UploadConfig.getInstance().getLargeFlowUploadDelay() * 1000;

        if (flushIntervalMs > 0) {
            Scheduler.getInstance().scheduleRepeating(104, flushTask, 5000, flushIntervalMs);
        } else {
            Scheduler.getInstance().cancelTask(104, true);
        }
    }

    @Override
    public synchronized void setEnabled(boolean running) {

        if (this.running == running) {
            return;
        }

        if (running) {
            this.running = running;
            flushIntervalMs = UploadConfig.getInstance().getLargeFlowUploadDelay() * 1000;

            if (flushIntervalMs > 0) {
                Scheduler.getInstance().scheduleRepeating(104, flushTask, 5000, flushIntervalMs);
            } else {
                Scheduler.getInstance().cancelTask(104, true);
            }
        } else {
            Scheduler.getInstance().cancelTask(104, true);
            // Runs while running is still true, because flushNow returns at once when disabled.
            // This lets pending records upload before the flag is cleared.
            flush(true, false);
            this.running = running;
        }
    }

    @Override
    public synchronized void flush(boolean force, boolean handleTimer) {

        // force flushes on the caller's thread, and otherwise flushTask is posted to the
        // scheduler. handleTimer does not change the result.
        if (force == true) {
            flushNow();

        } else {
            Scheduler.getInstance().post(flushTask);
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
            Logger.logInfo("largeFlow processUA : " + record.getUserAgent());
        }

        synchronized (lock) {
            pending.add(record);
        }
        UploadConfig config = UploadConfig.getInstance();
        int count = config.getLargeFlowUploadCount();
        flushIntervalMs = config.getLargeFlowUploadDelay() * 1000;


        // flag 0x10 requests an immediate flush
        if ((pending.size() >= count && !flushScheduled) || ((record.getFlags() & 0x10) != 0)) {
            flushScheduled = true;
            Scheduler.getInstance().post(flushTask);
            if (flushIntervalMs > 0) {
                // Rescheduling restarts the timer, so the next timed flush comes a full interval
                // after this one.
                Scheduler.getInstance().scheduleRepeating(104, flushTask, flushIntervalMs, flushIntervalMs);
            }
        }

        return true;
    }

    protected void flushNow() {

        if (!isEnabled()) {
            return;
        }

        List<EventRecord> records = drain();

        if (records != null && records.size() > 0) {
            LargeFlowUploadManager.getInstance(context).upload(records);
        }


    }

    /**
     * Copies and clears the buffer in one locked step, so new records start a fresh batch. Returns
     * null when the buffer is empty.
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
