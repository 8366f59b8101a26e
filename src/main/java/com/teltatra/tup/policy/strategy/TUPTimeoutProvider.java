package com.teltatra.tup.policy.strategy;

import com.teltatra.tup.ATUPRequest;
import com.teltatra.tup.TUPStatusCode;
import com.teltatra.tup.policy.TUPTimeout;

/**
 * Timeouts in ms from a smoothed average of the durations of successful calls: four times the
 * estimate, kept between 5 and 30 seconds; 15 seconds until a call has succeeded.
 */
public class TUPTimeoutProvider {
    private static final TUPTimeoutProvider INSTANCE = new TUPTimeoutProvider();
    private final SmoothedAverage average = new SmoothedAverage(0.25);

    public static TUPTimeoutProvider getInstance() {
        return INSTANCE;
    }

    public synchronized TUPTimeout getTimeout(ATUPRequest request) {
        double estimate = average.getEstimate();
        TUPTimeout timeout = new TUPTimeout();
        timeout.connectTimeout = estimate < 0 ? 15000 : (int) Math.max(5000, Math.min(30000, estimate * 4));
        timeout.readTimeout = timeout.connectTimeout;
        return timeout;
    }

    /** code is the call's final result code and elapsedMs its duration. */
    public synchronized void onRequestFinished(ATUPRequest request, int code, long elapsedMs) {
        if (code == TUPStatusCode.OK) {
            average.addSample(elapsedMs);
        }
    }
}
