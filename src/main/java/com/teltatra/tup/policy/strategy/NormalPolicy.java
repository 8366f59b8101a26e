/*
 * Policy with NORMAL priority, one retry and no domain switch. The request runs on the regular
 * network executor and callbacks on the core task executor. PolicyDispatcher also falls back to
 * this policy when a request or its policy is null. Timeouts are read from, and outcomes reported
 * to, the shared TUPTimeoutProvider singleton.
 */
package com.teltatra.tup.policy.strategy;

import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.core.threadpool.PriorityComparable;
import com.teltatra.tup.ATUPRequest;
import com.teltatra.tup.policy.TUPPolicy;
import com.teltatra.tup.policy.TUPTimeout;

public class NormalPolicy implements TUPPolicy {

    @Override
    public PriorityComparable.Priority priority() {
        return PriorityComparable.Priority.NORMAL;
    }

    @Override
    public TUPTimeout getTimeout(ATUPRequest request) {
        return TUPTimeoutProvider.getInstance().getTimeout(request);
    }

    @Override
    public int getRetryNum() {
        // One retry after a failure, unlike the zero retries of ImmediatePolicy and
        // UserFollowPolicy.
        return 1;
    }

    @Override
    public boolean needSwitchDomain() {
        return false;
    }

    @Override
    public void delivery(Runnable runnable) {
        CVExecutorSupplier.getInstance()
                          .getCoreTaskExecutor()
                          .execute(runnable);
    }

    @Override
    public void execute(Runnable runnable) {
        // Does not use the high-priority network executor.
        CVExecutorSupplier.getInstance()
                          .getNetworkExecutor()
                          .execute(runnable);
    }

    @Override
    public void onRequestFinished(ATUPRequest request, int code, long elapsedMs) {
        // Passes every finished request's code and duration to the same provider that supplies
        // timeouts.
        TUPTimeoutProvider.getInstance().onRequestFinished(request, code, elapsedMs);
    }
}
