/*
 * Builds one instance of each strategy, keyed by the ordinal of ATUPRequest.Policy, and returns
 * that same shared instance for every request carrying that policy. The table is filled once in
 * the constructor and is not modified afterwards.
 */
package com.teltatra.tup.policy.strategy;

import android.util.SparseArray;

import com.teltatra.tup.ATUPRequest;
import com.teltatra.tup.policy.TUPPolicy;
import com.teltatra.tup.policy.TUPPolicyDispatcher;

public class PolicyDispatcher implements TUPPolicyDispatcher {

    private final SparseArray<TUPPolicy> policies;

    public PolicyDispatcher() {
        policies = new SparseArray<>();
        // Keys are enum ordinals read at runtime. SparseArray.append falls back to an ordinary
        // insert when a key is not larger than the last one, so the mapping holds whatever the
        // enum order.
        policies.append(ATUPRequest.Policy.USER_FOLLOW.ordinal(), new UserFollowPolicy());
        policies.append(ATUPRequest.Policy.NORMAL.ordinal(), new NormalPolicy());
        policies.append(ATUPRequest.Policy.LOW_PRIORITY.ordinal(), new LowPriorityPolicy());
        // The IMPORTANT policy maps to ImmediatePolicy.
        policies.append(ATUPRequest.Policy.IMPORTANT.ordinal(), new ImmediatePolicy());
    }

    @Override
    public TUPPolicy findPolicy(ATUPRequest request) {
        if (request != null && request.policy() != null) {
            // Any Policy constant not registered above makes SparseArray.get return null.
            return policies.get(request.policy().ordinal());
        } else {
            // A null request or null policy gets NormalPolicy.
            return policies.get(ATUPRequest.Policy.NORMAL.ordinal());
        }
    }
}
