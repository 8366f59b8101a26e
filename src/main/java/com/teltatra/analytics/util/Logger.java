/*
 * Static logging wrapper under the tag "Analytics". Every method first checks
 * LogUtils.isLogEnable. Messages are formatted with Locale.US only when arguments are given.
 * logException prints the stack trace when logging is on; otherwise it passes the message to
 * logError, which applies the same switch.
 */
package com.teltatra.analytics.util;

import com.teltatra.core.utils.LogUtils;

import java.util.Locale;

public class Logger {

    private final static String TAG = "Analytics";

    /**
     * Without arguments the text is returned unparsed, so a message such as "50% done" is not
     * treated as a format string.
     */
    protected static String formatMessage(String format, Object... args) {
        if (args != null && args.length != 0) {
            return String.format(Locale.US, format, args);
        }
        return format;
    }

    /**
     * 用于判断是否打印调试信息
     *
     * @return true:打印，false:不打印
     */
    public static boolean isLogEnabled() {
        return LogUtils.isLogEnable();
    }

    public static void logInfo(final String format, final Object... args) {
        if (isLogEnabled()) {
            String message = formatMessage(format, args);
            LogUtils.d(TAG, message);
        }
    }

    public static void logError(final String format, final Object... args) {
        if (isLogEnabled()) {
            String message = formatMessage(format, args);
            android.util.Log.e(TAG, message);
        }
    }

    public static void logWarning(final String format, final Object... args) {
        if (isLogEnabled()) {
            String message = formatMessage(format, args);
            android.util.Log.w(TAG, message);
        }
    }

    public static void logException(final Throwable e) {
        // A null throwable is ignored.
        if (e != null) {
            if (isLogEnabled()) {
                e.printStackTrace();
            } else {
                logError(e.getMessage());
            }
        }
    }

}
