/*
 * Maps one message argument to the value that replaces it.
 */
package com.oracle.jatmi.provider.policy;

public interface EncryptionStrategy {

	public Object encryptMessage(Object msg);
	
}
