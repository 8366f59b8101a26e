/*
 * A lazily created singleton facade that passes the app's analytics calls to one EventDispatcher
 * and to one UnitTimeTracker built on top of that dispatcher. Construction throws a
 * RuntimeException unless ContextHolder already holds an application context. It also registers
 * the instance with AppStateManager, so each state change reaches the timer first and then the
 * dispatcher. Counter calls end in countEvent; calls that carry a parameter map end in sendEvent,
 * with a flag value fixed by the method used.
 */
package com.teltatra.analytics;

import android.app.Activity;

import com.teltatra.analytics.debug.DebugManager;
import com.teltatra.analytics.unittime.UnitTimeTracker;
import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.state.AppStateChangedListener;
import com.teltatra.core.state.AppStateManager;

import java.util.Map;

public class AnalyticManager implements AppStateChangedListener {
    /**
     * Volatile is needed for the double-checked locking in getInstance, so that another thread
     * never sees a reference to an object that is only partly built.
     */
    private volatile static AnalyticManager instance = null;

    private UnitTimeTracker unitTimer;
    private EventDispatcher dispatcher;

    private AnalyticManager() {
        if (ContextHolder.getAppContext() == null) {
            throw new RuntimeException("ContextHolder must has init");
        }

        dispatcher = new EventDispatcher();
        // The tracker takes the dispatcher, so the dispatcher has to be created first.
        unitTimer = new UnitTimeTracker(dispatcher);
        AppStateManager.getInstance().addStateChangedListener(this);
    }

    public static AnalyticManager getInstance() {
        if (instance == null) {
            synchronized (AnalyticManager.class) {
                if (instance == null) {
                    instance = new AnalyticManager();
                }
            }
        }
        return instance;
    }

    public void addCommonParam(String key, String value) {
        dispatcher.putCommonParam(key, value);
    }

    public void flushObjects(boolean waitDBWrite) {
        dispatcher.flush(waitDBWrite);
    }

    public String getCurrentUnitName() {
        return unitTimer.getCurrentUnit();
    }

    public String getCurrentUnitScene() {
        return unitTimer.getCurrentScene();
    }

    public void instantUserBehaviorStatistics(final String eventName, final Map<String, String> params) {
        // 48 is 32 | 16, so it carries the same 0x20 bit that upload=true sets below, plus 0x10.
        dispatcher.sendEvent(eventName, params, 48);
    }

    public boolean isPreventEventCode(String eventCode) {
        return dispatcher.isPreventEventCode(eventCode);
    }

    public void largeFlowUserBehaviorStatistics(final String eventName, final Map<String, String> params) {
        // 64 does not carry 0x20, but PendingEvent still adds that bit whenever the process is not
        // the upload process.
        dispatcher.sendEvent(eventName, params, 64);
    }

    @Override
    public void onAppStateChanged(int oldState, int newState) {
        unitTimer.onAppStateChanged(oldState, newState);
        dispatcher.onAppStateChanged(oldState, newState);
    }

    public void onUnitTimeStart(String name, String scene, String str) {
        unitTimer.startRecord(name, scene, str);
    }

    public void onUnitTimeStop(String name) {
        unitTimer.stopRecord(name);
    }

    public void setPendingUpload(boolean pending) {
        dispatcher.setPaused(pending);
    }

    public void setUploadProcess(boolean isMainProcess) {
        dispatcher.setUploadProcess(isMainProcess);
    }

    public void showDebugWindow(Activity activity) {
        DebugManager.getInstance().start(activity);
    }

    public void userBehaviorStatistics(String eventName) {
        // The one-argument form adds 1 to the stored counter because accumulate is true; the
        // two-argument form below replaces the stored value with count.
        userBehaviorStatistics(eventName, 1, true);
    }

    public void userBehaviorStatistics(String eventName, int count) {
        userBehaviorStatistics(eventName, count, false);
    }

    public void userBehaviorStatistics(String eventName, int count, boolean accumulate) {
        dispatcher.countEvent(eventName, count, accumulate);
    }

    public void userBehaviorStatistics(final String eventName, final Map<String, String> params) {
        userBehaviorStatistics(eventName, params, false);
    }

    public void userBehaviorStatistics(final String eventName, final Map<String, String> params, boolean upload) {
        // The flag stays 0 unless upload is requested, in which case it becomes 32 (0x20).
        int flag = 0;
        if (upload) {
            flag |= 32;
        }
        dispatcher.sendEvent(eventName, params, flag);
    }
}
