/*
 * Argument checks that throw IllegalArgumentException with the caller's message; notEmpty rejects
 * null and "" but lets whitespace-only text through.
 */
package com.teltatra.core.utils;

import android.text.TextUtils;

public final class AssertUtils {
    private AssertUtils() {
    }

    public static void notNull(Object obj, String msg) {
        if (obj == null) {
            throw new IllegalArgumentException(msg);
        }
    }

    public static void notEmpty(String str, String msg) {
        if (TextUtils.isEmpty(str)) {
            throw new IllegalArgumentException(msg);
        }
    }
}
