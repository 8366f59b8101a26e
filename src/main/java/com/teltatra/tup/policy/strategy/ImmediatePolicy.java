/*
 * Policy with IMMEDIATE priority, no retries and domain switching enabled. The request itself runs
 * on the high-priority network executor, while callbacks go to the core task executor. Timeouts
 * are fetched from, and outcomes reported to, the same TUPTimeoutProvider singleton used by the
 * other policies in this package.
 */
package com.teltatra.tup.policy.strategy;

import com.teltatra.core.threadpool.CVExecutorSupplier;
import com.teltatra.core.threadpool.PriorityComparable;
import com.teltatra.tup.ATUPRequest;
import com.teltatra.tup.policy.TUPPolicy;
import com.teltatra.tup.policy.TUPTimeout;

public class ImmediatePolicy implements TUPPolicy {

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
        // Zero retries, so a failed request is not attempted again under this policy.
        return 0;
    }

    @Override
    public boolean needSwitchDomain() {
        // Of the four policies registered in PolicyDispatcher, only this one returns true here.
        return true;
    }

    @Override
    public void delivery(Runnable runnable) {
        CVExecutorSupplier.getInstance().getCoreTaskExecutor().execute(runnable);
    }

    @Override
    public void execute(Runnable runnable) {
        // Shares this executor with UserFollowPolicy, unlike NormalPolicy and LowPriorityPolicy,
        // which use getNetworkExecutor.
        CVExecutorSupplier.getInstance()
                          .getHighPriorityNetworkExecutor()
                          .execute(runnable);
    }

    @Override
    public void onRequestFinished(ATUPRequest request, int code, long elapsedMs) {
        TUPTimeoutProvider.getInstance().onRequestFinished(request, code, elapsedMs);
    }
}
