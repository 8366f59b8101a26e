/*
 * Keeps a stack of unit-time records. startRecord leaves at most one record per tag, and the top
 * of the stack is currentRecord, the only record left running. startRecord reports and replaces
 * the current record, stopRecord removes a tag's records and resumes the new top, and app state
 * changes stop the current record on background and restart it on foreground. A 30-second handler
 * message reports the current record and restarts it, so long stays are reported in slices. The
 * lock guards all shared state, and reports go to the EventSink given to the constructor.
 */
package com.teltatra.analytics.unittime;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.teltatra.analytics.EventSink;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.state.AppStateManager;
import com.teltatra.core.threadpool.CoreHandlerThread;
import com.teltatra.core.utils.sys.ThreadUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

public class UnitTimeTracker implements Handler.Callback {
    private EventSink analytics;
    private Handler handler;
    /**
     * Guards recordStack and currentRecord. Every method that touches them synchronizes on this
     * object, including handleMessage on the handler thread.
     */
    private Object lock = new Object();

    private Stack<UnitTimeRecord> recordStack = new Stack<UnitTimeRecord>();
    /**
     * This is the top of recordStack after each start or stop, or null when the stack is empty.
     */
    UnitTimeRecord currentRecord;

    public UnitTimeTracker(EventSink analytics) {
        this.analytics = analytics;
        // Timeout messages are delivered to handleMessage on the core handler thread, not on the
        // caller's thread.
        this.handler = new Handler(CoreHandlerThread.getInstance().getLooper(), this);
    }

    /**
     * A record that fails isQualified() sends nothing. A qualified one sends two events, each with
     * its own map from toMap(). The last argument (2 or 64) is passed to the sink as is.
     */
    private void reportRecord(UnitTimeRecord record) {
        if (record == null) {
            return;
        }

        // Report MTT_STAT_UNIT_TIME_NEW
        if (record.isQualified()) {
            HashMap<String, String> statisticMap = record.toMap();
            analytics.sendEvent("MTT_STAT_UNIT_TIME_NEW", statisticMap, 2);
            statisticMap = record.toMap();
            analytics.sendEvent(
                    "MTT_STAT_UNIT_TIME_V1", statisticMap, 64);
        }
    }

    /**
     * Returns "" only when there is no current record. The unit of a current record is never
     * empty, because startRecord rejects empty units.
     */
    public String getCurrentUnit() {
        synchronized (lock) {
            if (currentRecord != null) {
                return currentRecord.unit;
            }
        }

        return "";
    }

    /**
     * A current record created with a null scene returns null here, not "".
     */
    public String getCurrentScene() {
        synchronized (lock) {
            if (currentRecord != null) {
                return currentRecord.scene;
            }
        }

        return "";
    }

    /**
     * Works only in the main process. Going to the background closes and reports the running
     * record plus the total foreground time; coming to the foreground resumes the current record.
     */
    public void onAppStateChanged(int oldState, int currState) {
        // Outside the main process, or before ContextHolder has a context, state changes are
        // ignored.
        if (ContextHolder.getAppContext() != null
                && ThreadUtils.isMainProcess(ContextHolder.getAppContext())) {
            if (currState == AppStateManager.STATE_BACKGROUND) {
                synchronized (lock) {
                    // report current record
                    if (currentRecord != null) {
                        currentRecord.stop();
                        reportRecord(currentRecord);
                        // reset() lets the same record start() again when the app comes back to
                        // the foreground.
                        currentRecord.reset();
                    }

                    // report total unit time
                    if (AppStateManager.getInstance().getStartTimeMs() > 0) {
                        // Foreground span measured from AppStateManager's start realtime. For
                        // example, 90.3 s gives useTime round(90.8) = 91, and a span under 0.5 s
                        // sends no total event.
                        float totalUseTimeSeconds =
                                (SystemClock.elapsedRealtime() - AppStateManager.getInstance().getStartRealtime())
                                        / 1000.0f;
                                                  
                        if (totalUseTimeSeconds >= 0.5f) {
                            String useTime = Long.toString(Math.round(totalUseTimeSeconds + 0.5f));
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("start_time", Long.toString(AppStateManager.getInstance().getStartTimeMs()));
                            // end_time is read separately for each of the two events, so the two
                            // values can differ slightly.
                            map.put("end_time", Long.toString(System.currentTimeMillis()));
                            map.put("use_time", useTime);
                            analytics.sendEvent("STAT_TOTAL_UNIT_TIME", map, 2);
                              
                            map = new HashMap<String, String>();
                            map.put("start_time", Long.toString(AppStateManager.getInstance().getStartTimeMs()));
                            map.put("end_time", Long.toString(System.currentTimeMillis()));
                            map.put("use_time", useTime);
                            analytics.sendEvent("STAT_TOTAL_UNIT_TIME_V1", map, 
                                    80);
                        }
                    }
                }

            } else if (currState == AppStateManager.STATE_FOREGROUND) {
                synchronized (lock) {
                    if (currentRecord != null) {
                        // This restart works because the background branch reset the record. A
                        // record left running is not restarted.
                        currentRecord.start();
                    }
                }
            }
        }
    }

    /**
     * A null tag counts as "", matching records started with a null tag.
     */
    public void stopRecord(String tag) {
        if (tag == null) {
            tag = "";
        }

        synchronized (lock) {
            Iterator<UnitTimeRecord> iterator = recordStack.iterator();
            UnitTimeRecord record = null;
            while (iterator.hasNext()) {
                record = iterator.next();
                // Records below the top were reset when they were superseded, so stop() does
                // nothing for them and reportRecord skips them as unqualified. Only a running
                // record produces a report here.
                if (record != null && TextUtils.equals(tag, record.getTag())) {
                    record.stop();
                    reportRecord(record);
                    record.reset();

                    iterator.remove();
                }
            }

            // Resumes the record that is now on top. If the top was not removed and is still
            // running, start() is ignored.
            if (!recordStack.isEmpty()) {
                currentRecord = recordStack.peek();
                if (currentRecord != null) {
                    currentRecord.start();
                }
            } else {
                currentRecord = null;
            }
        }
    }

    public void startRecord(String tag, String unit, String scene) {
        // An empty or null unit is ignored entirely, so no record without a unit ever enters the
        // stack.
        if (TextUtils.isEmpty(unit)) {
            return;
        }

        if (tag == null) {
            tag = "";
        }

        synchronized (lock) {
            // The current record is kept only if tag, unit and scene match and it has run under
            // 1000 ms. For example, a repeat call after 400 ms continues it, while one after 1200
            // ms replaces it. A record idle from the background has elapsed 0, so it is reused and
            // restarted.
            if (currentRecord == null
                    || !currentRecord.matches(tag, unit, scene)
                    || currentRecord.getElapsedMs() >= 1000) {
                // unit parameters does not matches OR timeout
                UnitTimeRecord record = new UnitTimeRecord(tag, unit, scene, this);

                // report prev record
                if (currentRecord != null) {
                    currentRecord.stop();
                    reportRecord(currentRecord);
                    currentRecord.reset();
                }

                // find old record, report and remove
                Iterator<UnitTimeRecord> iterator = recordStack.iterator();
                UnitTimeRecord recordFound = null;
                while (iterator.hasNext()) {
                    recordFound = iterator.next();
                    if (recordFound != null && TextUtils.equals(tag, recordFound.getTag())) {
                        // currentRecord was already reported and reset just above, so it is only
                        // removed here, not reported twice.
                        if (recordFound != currentRecord) {
                            recordFound.stop();
                            reportRecord(recordFound);
                            recordFound.reset();
                        }

                        iterator.remove();
                    }
                }

                // start new record
                recordStack.push(record);
                // In the background this start() is ignored. The record waits for
                // onAppStateChanged to start it.
                record.start();
                currentRecord = record;
            } else {
                currentRecord.start();
            }
        }
    }

    /**
     * Message 10 is the single shared timeout. Removing it first means each start pushes the
     * deadline back to a full 30 s.
     */
    void scheduleTimeout() {
        handler.removeMessages(10);
        handler.sendEmptyMessageDelayed(10, 30 * 1000L); // 超时30s
    }

    void cancelTimeout() {
        handler.removeMessages(10);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Any other message is left for the handler's default handling.
        if (msg.what != 10) {
            return false;
        }

        synchronized (lock) {
            if (currentRecord != null) {
                currentRecord.stop();
                reportRecord(currentRecord);
                currentRecord.reset();
                // The record restarts at once, so a 75 s foreground stay yields reports of about
                // 30, 30 and then the rest. If the app is in the background, start() is ignored.
                currentRecord.start();
            }

            return true;
        }
    }
}
