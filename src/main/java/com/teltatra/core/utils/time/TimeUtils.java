/*
 * Static time helpers: a check that a duration fits in a positive millisecond int, and today's
 * date as yyyy-MM-dd text in the default time zone.
 */
package com.teltatra.core.utils.time;

import com.teltatra.core.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimeUtils {
    /**
     * 检测时间
     */
    public static long checkDuration(String name, long duration, TimeUnit unit) {
        // Checks run in this order: negative duration, null unit, too large, then too small.
        if (duration < 0) {
            throw new IllegalArgumentException(name + " < 0");
        }
        if (unit == null) {
            throw new NullPointerException("unit == null");
        }
        long millis = unit.toMillis(duration);
        // toMillis saturates at Long.MAX_VALUE, so very large inputs also fail here instead of
        // overflowing.
        if (millis > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(name + " too large.");
        }
        // Rejects a positive value that rounds down to zero; for example, 500 microseconds gives 0
        // ms. A duration of zero is allowed and returns 0.
        if (millis == 0 && duration > 0) {
            throw new IllegalArgumentException(name + " too small.");
        }
        // The result always lies within 0 to Integer.MAX_VALUE, even though the return type is
        // long.
        return (int) millis;
    }

    /**
     * 获取当前日期 yyyy-MM-dd
     *
     * @return 时间
     */
    public static String getDate() {
        String defaultTime = "";
        try {
            // A new formatter is built on each call, so no SimpleDateFormat instance, which is not
            // thread-safe, is shared between threads.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd");
            Date date = new Date();
            defaultTime = simpleDateFormat.format(date);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
        // Returns the empty string if formatting threw.
        return defaultTime;
    }

}
