/*
 * Checks connectivity before any request leaves. ConnectException is an IOException, so callers
 * see it like any other connection failure. Without an application context the check is skipped.
 */
package com.teltatra.nile.interceptor;

import android.content.Context;

import com.teltatra.core.base.ContextHolder;
import com.teltatra.core.utils.net.NetStateUtils;

import java.io.IOException;
import java.net.ConnectException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Fails a call at once when the device has no connected network.
 */
public class NileNetStatusInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Context context = ContextHolder.getAppContext();
        if (context != null && !NetStateUtils.isNetworkAble(context)) {
            throw new ConnectException("network is not available");
        }
        return chain.proceed(chain.request());
    }
}
