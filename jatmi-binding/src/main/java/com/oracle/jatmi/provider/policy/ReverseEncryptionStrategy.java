/*
 * Reverses the characters of String arguments, e.g. "abc" becomes "cba"; other objects pass
 * through unchanged.
 */
package com.oracle.jatmi.provider.policy;

public class ReverseEncryptionStrategy implements EncryptionStrategy {

	public Object encryptMessage(Object msg) {
		if(msg instanceof String) {
			StringBuffer sb = new StringBuffer((String)msg);
			msg = sb.reverse().toString();
		}
		return msg;
	}

}
