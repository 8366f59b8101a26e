package com.teltatra.core.utils;

import android.text.TextUtils;

public final class UrlUtils {
    private UrlUtils() {
    }

    /**
     * Appends a ready-made "k=v&..." query as it is, after "?" or "&".
     */
    public static String addParamsToUrl(String url, String params) {
        if (TextUtils.isEmpty(params)) {
            return url;
        }
        return url + (url.indexOf('?') < 0 ? "?" : "&") + params;
    }
}
