/*
 * Reads the NileRequest attached as the OkHttp request's tag and proceeds with its connect, read
 * and write timeouts, in milliseconds, for this call only. Requests without one keep the client's
 * timeouts.
 */
package com.teltatra.nile.interceptor;

import com.teltatra.nile.NileRequest;
import com.teltatra.nile.utils.NileUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Applies the connect, read and write timeouts of the NileRequest to its call.
 */
public class NileDynamicTimeoutInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        NileRequest request = NileUtils.getRequest(chain.request());
        // Plain OkHttp requests carry no NileRequest tag.
        if (request == null) {
            return chain.proceed(chain.request());
        }
        return chain.withConnectTimeout(request.connectTimeout(), TimeUnit.MILLISECONDS)
                .withReadTimeout(request.readTimeout(), TimeUnit.MILLISECONDS)
                .withWriteTimeout(request.writeTimeout(), TimeUnit.MILLISECONDS)
                .proceed(chain.request());
    }
}
