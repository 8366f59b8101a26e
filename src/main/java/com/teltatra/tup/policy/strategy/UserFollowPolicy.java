/*
 * Policy with IMMEDIATE priority, no retries and no domain switch. The request runs on the
 * high-priority network executor and callbacks on the core task executor. It matches
 * ImmediatePolicy except that needSwitchDomain returns false. Timeouts come from, and outcomes
 * return to, the shared TUPTimeoutProvider singleton.
 */
package com.teltatra.tup.policy.strategy;

import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.core.threadpool.PriorityComparable;
import com.teltatra.tup.ATUPRequest;
import com.teltatra.tup.policy.TUPPolicy;
import com.teltatra.tup.policy.TUPTimeout;

public class UserFollowPolicy implements TUPPolicy {

    @Override
    public PriorityComparable.Priority priority() {
        return PriorityComparable.Priority.IMMEDIATE;
    }

    @Override
    public TUPTimeout getTimeout(ATUPRequest request) {
        return TUPTimeoutProvider.getInstance().getTimeout(request);
    }

    @Override
    public int getRetryNum() {
        // No retries, so one failed attempt ends the request under this policy.
        return 0;
    }

    @Override
    public boolean needSwitchDomain() {
        // This is the only point where it differs from ImmediatePolicy.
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
        CVExecutorSupplier.getInstance()
                          .getHighPriorityNetworkExecutor()
                          .execute(runnable);
    }

    @Override
    public void onRequestFinished(ATUPRequest request, int code, long elapsedMs) {
        // Reports code and elapsed time to the provider that also supplies this policy's timeouts.
        TUPTimeoutProvider.getInstance().onRequestFinished(request, code, elapsedMs);
    }
}
