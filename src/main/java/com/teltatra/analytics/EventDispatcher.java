/*
 * Buffers analytics work on a Handler bound to CoreHandlerThread's looper. Counters are summed in
 * a map under lock and later packed into "key,value;" strings, which go out as MTT_STAT_PROTOCOL
 * events. Events with parameters are copied, merged with the common params and posted as
 * PendingEvent runnables that hand them to StatsCore. While paused, these events wait in
 * pendingEvents and counter flushes return early; unpausing posts a task that first flushes
 * counters and then replays the queue. StatsCore is started lazily before use, with the process
 * choice taken from ThreadUtils.isMainProcess.
 */
package com.teltatra.analytics;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.teltatra.analytics.core.StatsCore;
import com.teltatra.analytics.util.Logger;
import com.teltatra.analytics.debug.DebugManager;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.state.AppStateManager;
import com.teltatra.core.threadpool.CoreHandlerThread;
import com.teltatra.core.utils.sys.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class EventDispatcher implements Handler.Callback, EventSink {
    /**
     * Normally runs on the handler thread; during replay in setPaused it runs inline, while that
     * code holds the lock.
     */
    static class PendingEvent implements Runnable {
        String eventName;
        Map<String, String> params;
        int flags;

        public PendingEvent(String name, Map<String, String> params, int flags) {
            eventName = name;
            this.params = params;
            this.flags = flags;
        }

        @Override
        public void run() {
            // StatsCore.onUserAction drops events until the core is started, so the core is
            // started here first.
            if (!StatsCore.getInstance().isStarted()) {
                StatsCore.getInstance().start(ThreadUtils.isMainProcess(ContextHolder.getAppContext()));
            }

            boolean isUploadProcess = StatsCore.getInstance().isUploadProcess();
            // Outside the process that uploads stored events, bit 0x20 is added; otherwise the
            // caller's flags pass unchanged.
            int realFlag = isUploadProcess ? flags : (flags | 0x20);

            StatsCore.getInstance().onUserAction(eventName, params, realFlag);
        }
    }

    /**
     * Counts countEvent calls since sendProtocolEvents last cleared it, not the sum of the counter
     * values.
     */
    private int eventCount;
    private Handler handler;

    private HashMap<String, Integer> counts;
    private HashMap<String, String> commonParams;

    /**
     * Guards counts, commonParams, eventCount, paused and pendingEvents across the caller threads
     * and the handler thread.
     */
    private Object lock = new Object();
    protected boolean paused = false;
    private List<PendingEvent> pendingEvents = null;

    public EventDispatcher() {
        handler = new Handler(CoreHandlerThread.getInstance().getLooper(), this);
        counts = new HashMap<>();
        commonParams = new HashMap<>();
        pendingEvents = new ArrayList<>();
    }

    // Packs "key,value;" entries into chunks of at least 512 chars (the last one may be shorter)
    private ArrayList<String> buildCountPayloads(HashMap<String, Integer> source) {
        ArrayList<String> list = new ArrayList<>();
        if (source == null || source.isEmpty()) {
            return list;
        }

        StringBuilder buffer = new StringBuilder();
        int i = 0;
        for (Map.Entry<String, Integer> entry : source.entrySet()) {
            i++;
            buffer.append(entry.getKey());
            buffer.append(",");
            buffer.append(entry.getValue().toString());
            buffer.append(";");
            // The length check runs only after a whole entry is appended, so an entry is never
            // split and a chunk can run past 512 by one entry's length. Three entries such as
            // "a,1;" make a single 12-char chunk, closed when i reaches 3. Entry order follows
            // HashMap iteration order.
            if (buffer.length() >= 512 || i == source.size()) {
                list.add(buffer.toString());
                buffer.delete(0, buffer.length());
            }
        }
        return list;
    }

    void flushCounts() {
        // Dropping a queued delayed message 100 means a timer flush does not fire again right
        // after this immediate one.
        handler.removeMessages(100);
        post(flushTask);
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        if (msg.what == 100) {
            flushCounts();
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

    public void onAppStateChanged(int oldState, int newState) {
        Logger.logInfo("Application state changed , is foreground : " + (newState == AppStateManager.STATE_FOREGROUND));
        // Going to the background flushes counters and tells StatsCore with quit true; other states
        // only log.
        if (newState == AppStateManager.STATE_BACKGROUND) {
            // Posting keeps the flush on the handler thread, after any events already queued
            // there.
            post(new Runnable() {
                @Override
                public void run() {
                    sendProtocolEvents();
                    StatsCore.getInstance().updateForeground(true, true);
                }
            });
        }
    }

    void post(Runnable task) {
        handler.post(task);
    }

    public void countEvent(String eventName, int count, boolean accumulate) {
        if (TextUtils.isEmpty(eventName)) {
            return;
        }

        DebugManager.getInstance().logEventName(eventName);
        if (Logger.isLogEnabled()) {
            Logger.logInfo("userBehaviorStatistics key : " + eventName + " , value : " + count);
        }

        synchronized (lock) {
            Integer oldVal = counts.get(eventName);
            // A new key stores count whatever accumulate is. For an existing value of 3 and count
            // 2, accumulate gives 5; without it, the value becomes 2.
            if (oldVal == null) {
                counts.put(eventName, count);
            } else {
                if (accumulate) {
                    count += oldVal;
                }
                counts.put(eventName, count);
            }

            eventCount++;
            // More than 250 count calls since the last send post a flush.
            if (eventCount > 250) {
                flushCounts();
            } else if (!AppStateManager.getInstance().isForeground()) {
                handler.removeMessages(100);
                handler.sendEmptyMessageDelayed(100, 60000);
            }
        }
    }

    public void putCommonParam(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        // Later calls overwrite the same key; these values are merged into every event sent
        // afterwards.
        synchronized (lock) {
            commonParams.put(key, value);
        }
    }

    /**
     * Shared runnable that flushCounts posts for each flush.
     */
    protected Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            sendProtocolEvents();
        }
    };

    @Override
    public void sendEvent(String eventName, Map<String, String> params, int flags) {
        // Blocked event names are dropped before any copying, logging or queuing.
        if (isPreventEventCode(eventName)) {
            return;
        }

        HashMap<String, String> map;
        if (params != null) {
            // The caller's map is copied, so the merge below never changes it.
            map = new HashMap<>(params);
        } else {
            map = new HashMap<>();
        }

        synchronized (lock) {
            // Common params are applied after the caller's params, so they win on a key both
            // contain.
            for (Map.Entry<String, String> entry : commonParams.entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }
        }

        if (Logger.isLogEnabled()) {
            Logger.logInfo("userBehaviorStatistics eventName : " + eventName + " , params : " + map.toString());
        }

        DebugManager.getInstance().logEvent(eventName, map);

        synchronized (lock) {
            // Checking under the same lock that setPaused and the replay use means an event is
            // either queued before the replay empties the list or posted after paused is cleared.
            if (paused) {
                pendingEvents.add(new PendingEvent(eventName, map, flags));
                return;
            }
        }

        post(new PendingEvent(eventName, map, flags));
    }

    /**
     * With sync true, the flush runs on the calling thread; otherwise it runs on the handler
     * thread. Both paths pass quit false, unlike the background path.
     */
    public void flush(boolean sync) {
        if (sync) {
            sendProtocolEvents();
            StatsCore.getInstance().updateForeground(true, false);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    sendProtocolEvents();
                    StatsCore.getInstance().updateForeground(true, false);
                }
            });
        }
    }

    public boolean isPreventEventCode(String eventName) {
        return StatsCore.getInstance().isPreventEvent(eventName);
    }

    void sendProtocolEvents() {
        if (!StatsCore.getInstance().isStarted()) {
            StatsCore.getInstance().start(ThreadUtils.isMainProcess(ContextHolder.getAppContext()));
        }

        ArrayList<String> payload;
        synchronized (lock) {
            // Returning early while paused leaves counts and eventCount as they are, so they are
            // sent once setPaused(false) runs.
            if (paused) {
                return;
            }

            if (counts == null || counts.isEmpty()) {
                return;
            }

            // Taking a snapshot and clearing under the lock sends each count once; counts added
            // later go into the next batch.
            payload = buildCountPayloads(counts);
            counts.clear();
            eventCount = 0;
        }
        if (payload == null) {
            return;
        }

        boolean isUploadProcess = StatsCore.getInstance().isUploadProcess();
        for (int i = 0; i < payload.size(); i++) {
            String countEvent = payload.get(i);
            HashMap<String, String> params = new HashMap<>();
            synchronized (lock) {
                for (Map.Entry<String, String> cp : commonParams.entrySet()) {
                    params.put(cp.getKey(), cp.getValue());
                }
            }
            // Each chunk is sent as its own event under the key "protocal", together with the
            // current common params.
            params.put("protocal", countEvent);
            DebugManager.getInstance().logEvent("MTT_STAT_PROTOCOL", params);
            // Same rule as PendingEvent: 0x20 outside the upload process, no bits inside it.
            int realFlag = !isUploadProcess ? 32 : 0;
            StatsCore.getInstance().onUserAction("MTT_STAT_PROTOCOL", params, realFlag);
        }
    }

    /**
     * The flag is written under lock, as the queue reads it; the replay below runs on the handler
     * thread.
     */
    public synchronized void setPaused(boolean hasPause) {
        synchronized (lock) {
            paused = hasPause;
        }
        // Only unpausing posts work: the task flushes the held counters first and then replays the
        // queued events in arrival order.
        if (!paused) {
            post(new Runnable() {
                @Override
                public void run() {
                    sendProtocolEvents();
                    synchronized (lock) {
                        for (PendingEvent ev : pendingEvents) {
                            ev.run();
                        }
                        pendingEvents.clear();
                    }
                }
            });
        }
    }

    public void setUploadProcess(boolean isMainProcess) {
        // StatsCore.start returns at once after its first call, so this only counts if it runs
        // before any lazy start in PendingEvent or sendProtocolEvents.
        StatsCore.getInstance().start(isMainProcess);
    }
}
