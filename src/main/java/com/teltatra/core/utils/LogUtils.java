package com.teltatra.core.utils;

import android.util.Log;

/**
 * Logging switch for the whole SDK. Debug output is printed only while logging is enabled; errors
 * and stack traces are always printed.
 */
public final class LogUtils {
    private static final String TAG = "CVLog";
    private static volatile boolean sLogEnable = false;

    private LogUtils() {
    }

    public static boolean isLogEnable() {
        return sLogEnable;
    }

    public static void setLogEnable(boolean enable) {
        sLogEnable = enable;
    }

    public static void d(String tag, String msg) {
        if (sLogEnable) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void test(String tag, String msg) {
        if (sLogEnable) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void printStackTrace(Throwable t) {
        Log.w(TAG, Log.getStackTraceString(t));
    }
}
