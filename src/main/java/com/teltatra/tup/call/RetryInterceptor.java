/*
 * Wraps the rest of the chain with retry rules and server-overload bookkeeping. When the request's
 * policy asks for a domain switch, a failed or throwing first attempt is retried once with the
 * retry-server flag set, which RequestBuilder.resetForRetry uses to pick the URL. A response whose
 * status falls in 700 to 702 is run once more, and each packet reporting server overload marks its
 * servant and function unavailable.
 */
package com.teltatra.tup.call;

import com.teltatra.core.utils.LogUtils;
import com.teltatra.tup.TUPInterceptor;
import com.teltatra.tup.TUPStatusCode;
import com.teltatra.tup.server.ServerAvailability;

import java.io.IOException;
import java.util.List;

public class RetryInterceptor implements TUPInterceptor {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile RetryInterceptor instance;

    public static RetryInterceptor getInstance() {
        if (instance == null) {
            synchronized (RetryInterceptor.class) {
                if (instance == null) {
                    instance = new RetryInterceptor();
                }
            }
        }
        return instance;
    }

    @Override
    public TUPResponse intercept(Chain chain) throws IOException {
        TUPResponse response = null;
        if (chain.client()
                .policyDispatcher()
                .findPolicy(chain.request().getRequest())
                .needSwitchDomain()) {
            try {
                // Anything thrown by the first attempt is logged and swallowed; only the second
                // attempt's exception propagates.
                response = chain.proceed();
            } catch (Throwable throwable) {
                LogUtils.printStackTrace(throwable);
            }
            if (response == null || !response.isSuccessful()) {
                chain.request().setUseRetryServer(true);
                response = chain.proceed();
            }
        } else {
            response = chain.proceed();
        }

        // Statuses 700 to 702 inclusive get exactly one more pass, and its result is kept whatever
        // it is.
        if ((response.getStatusCode() >= 700) && (response.getStatusCode() <= 702)) {
            response = chain.proceed();
        }
        List<ResponsePacket> packets = response.getPackets();
        if (packets != null) {
            for (ResponsePacket packet : packets) {
                int resultCode = packet.getIntStatus("STATUS_RESULT_CODE", 0);
                if (resultCode == TUPStatusCode.RSP_SERVER_OVERLOAD) {
                    int retryTime = packet.getIntStatus("RETRY_TIME", -1);
                    // RETRY_TIME is in seconds and becomes milliseconds capped at one hour: 30
                    // gives 30000, 7200 is cut to 3600000, and a missing value gives -1000.
                    retryTime *= 1000;
                    if (retryTime > 3600000) retryTime = 3600000;
                    ServerAvailability.getInstance()
                            .markUnavailable(
                                    packet.getServantName(), packet.getFuncName(), retryTime);
                }
            }
        }
        return response;
    }
}
