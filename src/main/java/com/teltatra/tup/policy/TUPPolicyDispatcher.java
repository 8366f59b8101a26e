/*
 * Picks the policy that will govern a given request's execution.
 */
package com.teltatra.tup.policy;

import com.teltatra.tup.ATUPRequest;

public interface TUPPolicyDispatcher {

    TUPPolicy findPolicy(ATUPRequest request);
}
