/*
 * Subclasses implement onReceive. CVBroadcastManager keeps each one's filter here to match
 * actions, and delivers a replayed sticky broadcast only when needInitialStickyBroadcast returns
 * true.
 */
package com.teltatra.core.state;

import android.content.Intent;
import android.content.IntentFilter;

public abstract class CVBroadcastReceiver {
    private IntentFilter mIntentFilter;

    IntentFilter getIntentFilter(){
        return mIntentFilter;
    }
    void setIntentFilter(IntentFilter filter){
        mIntentFilter = filter;
    }


    public boolean needInitialStickyBroadcast(){
        return false;
    }
    public abstract void onReceive(Intent intent);
}
