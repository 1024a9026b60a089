/*
 * Changes a message according to the policies in a policy set.
 */
package com.oracle.jatmi.provider.policy;

import org.apache.tuscany.sca.policy.PolicySet;

public interface PolicyHandler {
	
	public void applyPolicy(Object msg , PolicySet policySet) throws Exception;

}
