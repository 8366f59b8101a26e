/*
 * Tracks whether any activity of the app is started and reports foreground and background
 * transitions to listeners. Once init has registered the lifecycle callbacks on the Application,
 * each activity start or stop moves a counter and calls setCurrentState. That method ignores a
 * repeated state, stamps both start times on each background-to-foreground change, and then
 * notifies listeners on the calling thread. The state begins as background, so the first started
 * activity counts as a transition.
 */
package com.teltatra.core.state;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.CopyOnWriteArraySet;

public final class AppStateManager {

    public final static int STATE_FOREGROUND = 1;
    public final static int STATE_BACKGROUND = 2;
    private static volatile AppStateManager sInstance;
    private volatile  int mCurrentState = STATE_BACKGROUND;
    private boolean mInitialized = false;
    private long mStartTime;
    private long mStartTimeMs = -1;

    private Application.ActivityLifecycleCallbacks mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        // Number of activities started and not yet stopped. Example: A starts (1, foreground), B
        // starts (2, no event), A stops (1), B stops (0, background).
        private int mForegroundActivityCount = 0;
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            mForegroundActivityCount++;
            setCurrentState(STATE_FOREGROUND);
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            mForegroundActivityCount--;
            // Using <= 0 also covers a count below zero, as when an activity started before init
            // is later stopped.
            if(mForegroundActivityCount <=0){
                setCurrentState(STATE_BACKGROUND);
            }
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {}
    };

    private AppStateManager(){}

    public static AppStateManager getInstance(){
        if(sInstance == null){
            synchronized (AppStateManager.class){
                if(sInstance == null){
                    sInstance = new AppStateManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * A null app is ignored and leaves init open for a later call; otherwise the callbacks are
     * registered only once.
     */
    public synchronized void init(Application app){
        if(app != null && !mInitialized){
            mInitialized = true;
            app.registerActivityLifecycleCallbacks(mLifecycleCallbacks);
        }
    }

    /**
     * Copy-on-write lets a listener add or remove listeners inside its callback without breaking
     * the loop in setCurrentState.
     */
    private CopyOnWriteArraySet<AppStateChangedListener> mStateListeners = new CopyOnWriteArraySet<>();

    public void addStateChangedListener(AppStateChangedListener l){
        mStateListeners.add(l);
    }

    public void removeStateChangedListener(AppStateChangedListener l){
        mStateListeners.remove(l);
    }

    void setCurrentState(int state){
        if(mCurrentState == state)
            return;
        // The elapsed-realtime value is monotonic and the currentTimeMillis value is wall-clock;
        // both are taken only on this transition.
        if(state == STATE_FOREGROUND && mCurrentState == STATE_BACKGROUND){
            mStartTime = SystemClock.elapsedRealtime();
            mStartTimeMs = System.currentTimeMillis();
        }
        // The new state is stored before listeners run, so isForeground already reflects it inside
        // a callback.
        int oldState = mCurrentState;
        mCurrentState = state;
        for(AppStateChangedListener l:mStateListeners ){
            l.onAppStateChanged(oldState,state);
        }
    }

    public boolean isForeground(){
        return mCurrentState == STATE_FOREGROUND;
    }

    /**
     * 获取最近一次app展示到前台时的realtime 时间戳
     * 如果app 启动后从未展示到前台则返回0
     */
    public long getStartRealtime(){
        return mStartTime;
    }

    /**
     * 获取最近一次app 展示到前台时的统计时间戳
     * 如果app 启动后从未展示到前台则返回-1
     */
    public long getStartTimeMs(){
        return mStartTimeMs;
    }

}
