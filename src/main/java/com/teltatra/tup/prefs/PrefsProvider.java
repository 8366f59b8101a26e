package com.teltatra.tup.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltatra.core.base.ContextHolder;

/**
 * The TUP client's own preferences: encryption type, session token and server back-off marks.
 */
public class PrefsProvider {
    private static final PrefsProvider INSTANCE = new PrefsProvider();

    public static PrefsProvider getInstance() {
        return INSTANCE;
    }

    public SharedPreferences getPreferences() {
        return ContextHolder.getAppContext().getSharedPreferences("tup_prefs", Context.MODE_PRIVATE);
    }
}
