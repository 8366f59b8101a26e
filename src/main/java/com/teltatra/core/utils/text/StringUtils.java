/*
 * Small static string checks: emptiness that ignores surrounding whitespace, equality that treats
 * null and empty alike, and tests for all-ASCII or all-digit text.
 */
package com.teltatra.core.utils.text;

import android.text.TextUtils;

/**
 * String相关的Util
 */
public class StringUtils {

    @Deprecated
    public static boolean isEmpty(String target) {
        // Unlike TextUtils.isEmpty, this trims first, so a string of only spaces counts as empty.
        return target == null || "".equals(target.trim());
    }

    @Deprecated
    public static boolean isStringEqual(String a, String b) {
        // Null, empty and blank-only strings all compare equal to each other; otherwise
        // String.equals decides.
        return isEmpty(a) && isEmpty(b) || (a != null && a.equals(b));
    }

    public static boolean isStringEqualsIgnoreCase(String a, String b) {
        // Null and empty match each other, but a blank string does not, since TextUtils.isEmpty
        // does not trim.
        return TextUtils.isEmpty(a) && TextUtils.isEmpty(b) || (a != null && a.equalsIgnoreCase(b));
    }

    public static boolean isEnglishWord(String str) {
        if (TextUtils.isEmpty(str))
            return false;
        int len = str.length();
        for (int i = 0; i < len; i++) {
            // Any char above 0x7F, outside ASCII, fails; digits and punctuation pass, so "a1!"
            // returns true.
            if (str.charAt(i) > 0x7F) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判定输入是否全为数字
     */
    public static boolean isNumeric(String input) {
        if (TextUtils.isEmpty(input))
            return false;
        for (int i = input.length(); --i >= 0; ) {
            int chr = input.charAt(i);
            // 48 and 57 are the codes of '0' and '9', so signs, decimal points and non-ASCII
            // digits all fail.
            if (chr < 48 || chr > 57)
                return false;
        }
        return true;
    }
}
