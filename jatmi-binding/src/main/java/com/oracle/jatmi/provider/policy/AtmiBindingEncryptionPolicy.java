/*
 * Policy model naming the EncryptionStrategy to use, both as a class name and as a class.
 * EncryptionPolicyHandler instantiates only strategyClass, and only once the policy is no longer
 * unresolved.
 */
package com.oracle.jatmi.provider.policy;

public class AtmiBindingEncryptionPolicy extends AtmiBindingPolicy {
	
	private String encryptionStrategyClassName;
	private Class<? extends EncryptionStrategy> strategyClass;
	
	
	public String getEncryptionStrategyClassName() {
		return encryptionStrategyClassName;
	}


	public void setEncryptionStrategyClassName(String encryptionStrategyClassName) {
		this.encryptionStrategyClassName = encryptionStrategyClassName;
	}


	public Class<? extends EncryptionStrategy> getStrategyClass() {
		return strategyClass;
	}


	public void setStrategyClass(Class<? extends EncryptionStrategy> strategy) {
		this.strategyClass = strategy;
	}

	
}
