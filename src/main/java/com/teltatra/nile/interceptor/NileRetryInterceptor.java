/*
 * With retryTimes 2, a call that keeps failing runs three times: after failures 1 and 2 the
 * listener gets requestRetry, and the third failure is thrown.
 */
package com.teltatra.nile.interceptor;

import com.teltatra.nile.NileRequest;
import com.teltatra.nile.utils.NileUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Retries a call that failed with an IOException as many times as its NileRequest asks.
 */
public class NileRetryInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        NileRequest request = NileUtils.getRequest(chain.request());
        int retryTimes = request == null ? 0 : request.retryTimes();
        for (int retry = 1; ; retry++) {
            try {
                return chain.proceed(chain.request());
            } catch (IOException e) {
                if (retry > retryTimes || chain.call().isCanceled()) {
                    throw e;
                }
                // request is non-null here, since a missing NileRequest gives retryTimes 0 and the
                // first failure is thrown above.
                if (request.eventListener() != null) {
                    request.eventListener().requestRetry(request, retry);
                }
            }
        }
    }
}
