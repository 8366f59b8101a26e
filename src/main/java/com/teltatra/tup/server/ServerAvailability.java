/*
 * Persists a blocking deadline for each server/function pair in SharedPreferences. markUnavailable
 * stores the current time plus a delay, and isAvailable, which TUPRequest.encode consults, reports
 * false until that moment passes, then clears the entry.
 */
package com.teltatra.tup.server;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.teltatra.core.utils.LogUtils;
import com.teltatra.tup.prefs.PrefsProvider;

public class ServerAvailability {

    private static volatile ServerAvailability instance;

    private ServerAvailability() {}

    public static ServerAvailability getInstance() {
        if (instance == null) {
            synchronized (ServerAvailability.class) {
                if (instance == null) {
                    instance = new ServerAvailability();
                }
            }
        }

        return instance;
    }

    public void markUnavailable(String server, String funcName, int delayed) {
        // The key is the plain concatenation of the two names.
        String key = server + funcName;
        if (TextUtils.isEmpty(key)) {
            return;
        }

        // A zero or negative delay stores nothing, so the pair stays available.
        if (delayed <= 0) {
            return;
        }

        SharedPreferences preferences = PrefsProvider.getInstance().getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("server_available_time_" + key,
                delayed + System.currentTimeMillis());
        editor.commit();
    }

    public boolean isAvailable(String server, String funcName) {
        String key = server + funcName;
        if (TextUtils.isEmpty(key)) {
            return true;
        }

        try {
            SharedPreferences preferences = PrefsProvider.getInstance().getPreferences();
            long markTime = preferences.getLong("server_available_time_" + key, -1);

            long now = System.currentTimeMillis();
            // Deadlines more than an hour ahead are ignored. A pair marked with 30,000 ms and
            // checked 10,000 ms later has 20,000 ms left, so the check returns false. A 2-hour
            // mark is treated as available at once, and its entry is reset.
            if (now > markTime || Math.abs(now - markTime) > 3600000) {
                if (markTime > 0) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putLong("server_available_time_" + key, -1);
                    editor.commit();
                }
                return true;
            }

            return false;
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
            return false;
        }
    }
}
