/*
 * Applies each encryption policy in a policy set by replacing every element of an Object[] message
 * in place with its strategy's output; other messages and unresolved policies leave msg unchanged.
 */
package com.oracle.jatmi.provider.policy;

import org.apache.tuscany.sca.policy.PolicySet;

public class EncryptionPolicyHandler implements PolicyHandler {

	public EncryptionPolicyHandler() {
		
	}
	
	@Override
	public void applyPolicy(Object msg, PolicySet policySet) throws Exception {
		
		for(Object aPolicy : policySet.getPolicies()) {
			if(aPolicy instanceof AtmiBindingEncryptionPolicy) {
				encrypt( msg, (AtmiBindingEncryptionPolicy)aPolicy);
			}
		}
		
	}
	
	private void encrypt(Object msg, AtmiBindingEncryptionPolicy policy) throws Exception {
		if(!policy.isUnresolved()) {
			if(msg instanceof Object[]) {
				// Builds a new strategy for each policy, which needs an accessible no-arg
				// constructor.
				EncryptionStrategy strategy = policy.getStrategyClass().newInstance();
				Object[] msgArgs = (Object[])msg;
				for(int count=0;count<msgArgs.length;count++) {
					msgArgs[count] = strategy.encryptMessage(msgArgs[count]);
				}
			}
		}
	}


}
