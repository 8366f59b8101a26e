package com.teltatra.core.state;

/**
 * Told on each foreground/background transition; oldState and newState always differ.
 */
public interface AppStateChangedListener {

    /**
     *
     * @param oldState 旧的state
     * @param newState  新的state
     */
    void onAppStateChanged(int oldState,int newState);
}
