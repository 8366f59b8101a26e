/*
 * Policy with LOW priority, one retry and no domain switch. Network work runs on the regular
 * network executor and callbacks on the core task executor. It differs from NormalPolicy only in
 * the value priority() returns. Timeouts come from, and results go back to, the shared
 * TUPTimeoutProvider singleton.
 */
package com.teltatra.tup.policy.strategy;

import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.core.threadpool.PriorityComparable;
import com.teltatra.tup.ATUPRequest;
import com.teltatra.tup.policy.TUPPolicy;
import com.teltatra.tup.policy.TUPTimeout;

public class LowPriorityPolicy implements TUPPolicy {

    @Override
    public PriorityComparable.Priority priority() {
        return PriorityComparable.Priority.LOW;
    }

    @Override
    public TUPTimeout getTimeout(ATUPRequest request) {
        return TUPTimeoutProvider.getInstance().getTimeout(request);
    }

    @Override
    public int getRetryNum() {
        // Allows one retry, the same as NormalPolicy.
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
        // Same executor as NormalPolicy, so here priority() is the only distinction between the
        // two.
        CVExecutorSupplier.getInstance()
                          .getNetworkExecutor()
                          .execute(runnable);
    }

    @Override
    public void onRequestFinished(ATUPRequest request, int code, long elapsedMs) {
        // Hands the result code and elapsed time unchanged to the shared timeout provider.
        TUPTimeoutProvider.getInstance().onRequestFinished(request, code, elapsedMs);
    }
}
