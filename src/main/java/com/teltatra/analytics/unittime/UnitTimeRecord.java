/*
 * Times one unit and scene interval for the unit-time statistics. start() stamps wall-clock and
 * elapsed-realtime start values, but only while the app is in the foreground, and it arms the
 * owning tracker's timeout. stop() freezes the duration and cancels that timeout, and reset()
 * returns the record to its unstarted state so the same object can run again. isQualified() and
 * toMap() turn a stopped record into report fields. In the tracker shown, every call on a record
 * happens under the tracker's lock.
 */
package com.teltatra.analytics.unittime;

import android.os.SystemClock;
import android.text.TextUtils;

import com.teltatra.core.state.AppStateManager;
import com.teltatra.core.utils.LogUtils;

import java.util.HashMap;

class UnitTimeRecord {
    public final String scene;
    public final String unit;
    private final String tag;
    private UnitTimeTracker tracker;

    /**
     * -1 means "not set". start() and stop() test these sentinels, so each of them takes effect at
     * most once per cycle until reset().
     */
    private long startTimeMs = -1;
    private long endTimeMs = -1;

    /**
     * Durations come from this elapsed-realtime stamp, not from the wall-clock stamps, so changing
     * the device clock does not change useTimeMs.
     */
    private long startRealtime = -1;
    private int useTimeMs = 0;

    UnitTimeRecord(String tag, String unit, String scene, UnitTimeTracker tracker) {
        this.tag = tag;
        this.unit = unit;
        this.scene = scene;

        this.tracker = tracker;
    }

    void start() {
        // A second start() while the record is running is ignored. A start() in the background is
        // also ignored, and the record stays idle until the tracker calls start() again.
        if (startTimeMs == -1 && AppStateManager.getInstance().isForeground()) {
            startTimeMs = System.currentTimeMillis();
            startRealtime = SystemClock.elapsedRealtime();

            tracker.scheduleTimeout();  // 开启超时判断

            if (LogUtils.isLogEnable()) {
                LogUtils.test("UnitTime", "UnitTime start|" + unit + "|" + scene);
            }
        }
    }

    /**
     * A null tag or scene and an empty one count as equal, so null matches "". The unit is
     * compared exactly with TextUtils.equals.
     */
    boolean matches(String tag, String unit, String scene) {
        if (TextUtils.isEmpty(tag) != TextUtils.isEmpty(this.tag)) {
            return false;
        }

        if (!TextUtils.isEmpty(tag) && !TextUtils.equals(tag, this.tag)) {
            return false;
        }

        if (!TextUtils.equals(unit, this.unit)) {
            return false;
        }

        if (TextUtils.isEmpty(scene) != TextUtils.isEmpty(this.scene)) {
            return false;
        }

        if (!TextUtils.isEmpty(scene) && !TextUtils.equals(scene, this.scene)) {
            return false;
        }

        return true;
    }

    void stop() {
        // Only a record that has started and not yet stopped can stop. On an unstarted or reset
        // record this does nothing and leaves the handler's timeout message alone.
        if (startTimeMs > 0 && endTimeMs == -1) {
            endTimeMs = System.currentTimeMillis();
            useTimeMs = (int) (SystemClock.elapsedRealtime() - startRealtime);

            tracker.cancelTimeout(); // 关闭超时判断

            if (LogUtils.isLogEnable()) {
                LogUtils.test("UnitTime", "UnitTime end|" + unit + "|" + scene + "|" + useTimeMs);
            }
        }
    }

    void reset() {
        startTimeMs = endTimeMs = startRealtime = -1;
        useTimeMs = 0;
    }

    String getTag() {
        return tag;
    }

    /**
     * Returns running time so far, or 0 if the record never started. startRealtime is cleared only
     * by reset(), so after stop() this value keeps growing.
     */
    int getElapsedMs() {
        if (startRealtime > 0 && startTimeMs > 0) {
            return (int) (SystemClock.elapsedRealtime() - startRealtime);
        }

        return 0;
    }

    /**
     * A record qualifies only with a unit, both timestamps and at least 500 ms. For example,
     * useTimeMs 499 gives 0.499 s and fails, while 500 passes.
     */
    boolean isQualified() {
        if (TextUtils.isEmpty(unit) || startTimeMs <= 0 || endTimeMs <= 0
                || useTimeMs / 1000.0f < 0.5f) {
            return false;
        }

        return true;
    }

    HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("unit", unit);
        map.put("scene", (scene == null ? "" : scene));

        map.put("start_time", Long.toString(startTimeMs));
        map.put("end_time", Long.toString(endTimeMs));
        // Adds 0.5 before rounding. 0.6 s gives round(1.1) = 1, 1.2 s gives round(1.7) = 2, and an
        // exact 2.0 s gives round(2.5) = 3.
        map.put("use_time", Long.toString(Math.round(useTimeMs / 1000.0f + 0.5f)));

        return map;
    }
}
