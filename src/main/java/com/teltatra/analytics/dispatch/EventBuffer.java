/*
 * Buffers the normal queue's events in memory and moves them into the EventStore database, and on
 * to upload, either on timers or when thresholds are reached. addEvent appends to pendingList.
 * flushRunnable (task 100, every normalDbDelay seconds), uploadRunnable (task 101, every
 * normalUploadDelay seconds) and flush call syncAndUpload or uploadPending, which drain the list
 * through takeBufferedEvents, save the records and decide whether to ask DbUploadManager to
 * upload. Counts and delays are reread from UploadConfig at each decision. The enabled flag gates
 * adding, saving and uploading.
 */
package com.teltatra.analytics.dispatch;

import android.content.Context;
import android.os.SystemClock;

import com.teltatra.analytics.upload.DbUploadManager;
import com.teltatra.analytics.upload.UploadScheduler;
import com.teltatra.analytics.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class EventBuffer implements EventSink {
    /**
     * Volatile so scheduler threads see changes made by setEnabled without taking its monitor.
     */
    volatile boolean enabled = false;
    /**
     * Separate monitors: insertLock serializes addEvent, syncLock serializes syncAndUpload,
     * uploadLock serializes uploadPending, and listLock guards adding to and draining pendingList.
     */
    Object insertLock = new Object();
    Object syncLock = new Object();
    Object uploadLock = new Object();
    Object listLock = new Object();

    final Context context;
    protected final List<EventRecord> pendingList;
    /**
     * Set when a size-triggered save is posted and cleared by flushRunnable after it runs, so a
     * burst of inserts past the threshold posts only one extra save.
     */
    boolean flushScheduled = false;
    /**
     * Milliseconds, derived as normalDbDelay seconds times 1000; zero or less means task 100 is
     * cancelled rather than scheduled.
     */
    long dbIntervalMs = 60000; // 默认时间间隔，后续由配置更新
    /**
     * Milliseconds between periodic uploads (task 101); the config default of 0 leaves that task
     * cancelled.
     */
    long uploadIntervalMs = 0;

    /**
     * SystemClock.elapsedRealtime of the last upload triggered by a core event, used to space such
     * uploads apart.
     */
    long lastCoreUploadTime = 0;

    public EventBuffer(Context context) {
        this.context = context;
        pendingList = new ArrayList<>(25);
    }

    /**
     * Reads both delays and schedules tasks 100 and 101, using the interval as the first delay
     * too. Scheduling an id replaces any earlier timer with that id. With the defaults of 60 and 0
     * seconds, task 100 runs every 60000 ms and task 101 is cancelled.
     */
    @Override
    public synchronized void start() {
        //每隔一定时间将缓存的事件列表写入数据库
        dbIntervalMs = UploadConfig.getInstance().getNormalDbDelay() * 1000;
        if (dbIntervalMs <= 0) {
            Scheduler.getInstance().cancelTask(100, true);
        } else {
            Scheduler.getInstance().scheduleRepeating(100,
                    flushRunnable, dbIntervalMs, dbIntervalMs);
        }

        //定时上传DB中的数据
        uploadIntervalMs = UploadConfig.getInstance().getNormalUploadDelay() * 1000;
        if (uploadIntervalMs <= 0) {
            Scheduler.getInstance().cancelTask(101, true);
        } else {
            Scheduler.getInstance().scheduleRepeating(101,
                    uploadRunnable, uploadIntervalMs, uploadIntervalMs);
        }
    }

    /**
     * Timed or size-triggered save (from = 1). It clears flushScheduled even when the save throws,
     * so later thresholds can post again.
     */
    protected Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                syncAndUpload(1);
            } catch (Throwable t) {
                Logger.logException(t);
            }
            flushScheduled = false;
        }
    };

    /**
     * Saves buffered events without any upload decision; used by non-immediate flushes when
     * upload-on-flush does not apply.
     */
    protected Runnable flushAllRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                uploadPending();
            } catch (Throwable t) {
                Logger.logException(t);
            }
        }
    };

    /**
     * Timed upload (from = 2): saves buffered events and always treats them as needing an upload.
     */
    protected Runnable uploadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                syncAndUpload(2);
            } catch (Throwable t) {
                Logger.logException(t);
            }
        }
    };

    /**
     * from is 1 for the timed save, 2 for the timed upload and 3 for an explicit flush. A drained
     * non-empty batch is always saved. An upload follows when the batch needs one and
     * UploadScheduler allows it, or when the database holds at least normalUploadCount records.
     * With an empty buffer, only from = 3 can still trigger an upload of records already stored.
     */
    protected void syncAndUpload(int from) {
        synchronized (syncLock) {
            if (!isEnabled())
                return ;

            if (Logger.isLogEnabled()) {
                Logger.logInfo("common doSyncDBAndUpload from: " + from);
            }
            List<EventRecord> events = takeBufferedEvents();
            boolean startUpload = false;
            UploadScheduler scheduler = UploadScheduler.getInstance(context);
            if (events != null && events.size() > 0) {
                if (Logger.isLogEnabled()) {
                    Logger.logInfo("common doSyncDBAndUpload mInsertBufferList size: " + events.size());
                }

                // Timed uploads and flushes always want an upload; the timed save wants one only
                // if the batch holds a core event and the core interval has passed.
                boolean needImmediateUpload = from != 1;
                if (!needImmediateUpload) {
                    long coreUploadInterval = UploadConfig.getInstance().getCoreUploadInterval() * 1000;
                    long nowTime = SystemClock.elapsedRealtime();
                    // With the default of 60 s, coreUploadInterval is 60000, and a core event
                    // triggers an upload once 58000 ms have passed since the last core-triggered
                    // one. An interval of 0 or less removes the limit.
                    boolean timeReady = coreUploadInterval <= 0 || nowTime - lastCoreUploadTime >= (coreUploadInterval - 2000);
                    if (timeReady) {
                        for (EventRecord event : events) {
                            if (event == null) continue;
                            // 标志4和2表示核心事件
                            if (((event.getFlags() & 4) != 0) ||
                                    ((event.getFlags() & 2) != 0)) {
                                if (Logger.isLogEnabled()) {
                                    Logger.logInfo("common doSyncDBAndUpload needUpload by core event : " + event.getUserAgent());
                                }
                                needImmediateUpload = true;
                                // The time is recorded only when a core event is found, so batches
                                // without one do not restart the window.
                                lastCoreUploadTime = nowTime;
                                break;
                            }
                        }
                    }
                }

                // The returned ids are checked only for null, which skips the storage-limit branch
                // when the save yields none.
                Long[] ids = EventStore.saveRecords(context, events);

                if (needImmediateUpload && scheduler.isUploadReady() && scheduler.canUploadNow()) {
                    startUpload = true;
                    DbUploadManager.getInstance(context).triggerUpload();
                } else if (ids != null && exceedsStorageLimit() && scheduler.isUploadReady() && scheduler.canUploadNow()) {
                    startUpload = true;
                    DbUploadManager.getInstance(context).triggerUpload();
                }
            } else if (from == 3 && (scheduler.isUploadReady() && (scheduler.canUploadNow()))) {
                startUpload = true;
                DbUploadManager.getInstance(context).triggerUpload();
            }

            // After an upload from a timed path, task 101 is rescheduled so the next periodic
            // upload is a full interval away; flush-driven uploads (from = 3) leave that timer
            // alone.
            if (startUpload && from != 3) {
                uploadIntervalMs = UploadConfig.getInstance().getNormalUploadDelay() * 1000;
                if (uploadIntervalMs > 0) {
                    Scheduler.getInstance().scheduleRepeating(
                            101,
                            uploadRunnable, uploadIntervalMs, uploadIntervalMs);
                }
            }
        }
    }

    /**
     * Enabling sets the flag before scheduling tasks 100 and 101, so their first runs are not
     * turned away by the enabled checks. Disabling cancels both tasks and calls flush(true,
     * false), which saves the buffer through uploadPending, before clearing the flag, because
     * uploadPending returns without saving once disabled.
     */
    @Override
    public synchronized void setEnabled(boolean newEnabled) {
        if (this.enabled == newEnabled)
            return;

        if (newEnabled) {
            //恢复开启状态：重新启动调度器任务
            this.enabled = newEnabled;
            UploadConfig config = UploadConfig.getInstance();
            dbIntervalMs = config.getNormalDbDelay() * 1000;
            if (dbIntervalMs <= 0) {
                Scheduler.getInstance().cancelTask(100, true);
            } else {
                Scheduler.getInstance().scheduleRepeating(100,
                        flushRunnable, dbIntervalMs, dbIntervalMs);
            }

            uploadIntervalMs = config.getNormalUploadDelay() * 1000;
            if (uploadIntervalMs <= 0) {
                Scheduler.getInstance().cancelTask(101, true);
            } else {
                Scheduler.getInstance().scheduleRepeating(101,
                        uploadRunnable, uploadIntervalMs, uploadIntervalMs);
            }
        } else {
            // 关闭：停止定时器，清空事件并写入数据库
            Scheduler.getInstance().cancelTask(100, true);
            Scheduler.getInstance().cancelTask(101, true);
            flush(true, false);
            this.enabled = newEnabled;
        }
    }

    /**
     * immediate runs the work on the caller's thread; otherwise it is posted to the Scheduler.
     * syncAndUpload(3) is used only when includeDatabase is true and uploadOnFlush is set;
     * otherwise the buffer is only saved. Example: flush(true, false) saves synchronously and
     * never uploads.
     */
    @Override
    public synchronized void flush(boolean immediate, boolean includeDatabase) {
        UploadConfig config = UploadConfig.getInstance();
        boolean syncAndUpload = includeDatabase && config.isUploadOnFlush();
        if (Logger.isLogEnabled()) {
            Logger.logInfo("flushObjects ===================" +
                    includeDatabase + " , " + syncAndUpload);
        }

        if (immediate) {
            if (syncAndUpload) {
                syncAndUpload(3);
            } else {
                uploadPending();
            }
        } else {
            Runnable task = syncAndUpload
                    ? new Runnable() {
                @Override
                public void run() {
                    syncAndUpload(3);
                }
            }
                    : flushAllRunnable;
            Scheduler.getInstance().post(task);
        }
    }

    /**
     * Returns false for a null context or record or when disabled; otherwise returns true once the
     * record is buffered, whether or not a save follows.
     */
    @Override
    public boolean addEvent(EventRecord e) {
        synchronized (insertLock) {
            if (context == null || e == null)
                return false;

            if (!enabled)
                return false;

            if (!isEnabled()) // 再次确认已启用
                return false;

            if (Logger.isLogEnabled()) {
                Logger.logInfo("common processUA : " + e.getUserAgent());
            }
            synchronized (listLock) {
                pendingList.add(e);
            }

            final UploadConfig config = UploadConfig.getInstance();
            int maxBufferSize = config.getNormalDbCount();
            dbIntervalMs = config.getNormalDbDelay() * 1000;

            // 带0x10标志的事件立即触发上传
            boolean forceSync = (e.getFlags() & 0x10) != 0;
            // A 0x10 event also restarts task 100, so the periodic save waits a full interval
            // after this forced upload; with a save delay of zero the timer is left as it is.
            if (forceSync) {
                Scheduler.getInstance().post(uploadRunnable);
                if (dbIntervalMs <= 0) {
                    return true;
                }
                Scheduler.getInstance().scheduleRepeating(100,
                        flushRunnable, dbIntervalMs, dbIntervalMs);
            } else if (pendingList.size() >= maxBufferSize && !flushScheduled) {
                // With the default normalDbCount of 12, the twelfth buffered event posts one save
                // and restarts task 100.
                flushScheduled = true;
                Scheduler.getInstance().post(flushRunnable);
                if (dbIntervalMs <= 0) {
                    return true;
                }
                Scheduler.getInstance().scheduleRepeating(100,
                        flushRunnable, dbIntervalMs, dbIntervalMs);
            }
        }
        return true;
    }

    /**
     * Drains the buffer and saves it to EventStore without requesting an upload; does nothing when
     * disabled or when the buffer is empty.
     */
    protected void uploadPending() {
        synchronized (uploadLock) {
            if (!isEnabled())
                return;

            List<EventRecord> events = takeBufferedEvents();
            if (events != null && events.size() > 0) {
                EventStore.saveRecords(context, events);
            }
        }
    }

    /**
     * Copies the buffered events into a new list and empties the buffer in one step under
     * listLock, so each event is handed to exactly one caller. Returns null, not an empty list,
     * when nothing is buffered.
     */
    public List<EventRecord> takeBufferedEvents() {
        synchronized (listLock) {
            if (pendingList == null || pendingList.size() == 0) {
                return null;
            }
            List<EventRecord> events = new ArrayList<>();
            events.addAll(pendingList);
            pendingList.clear();
            return events;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * True when the stored event count reaches normalUploadCount (default 20); this lets a timed
     * save upload even without a core event.
     */
    protected boolean exceedsStorageLimit() {
        final UploadConfig config = UploadConfig.getInstance();
        long uploadCount = config.getNormalUploadCount();
        return EventStore.countEvents(context) >= uploadCount;

    }

}
