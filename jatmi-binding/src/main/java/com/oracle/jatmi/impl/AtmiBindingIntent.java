package com.oracle.jatmi.impl;

import org.apache.tuscany.sca.policy.impl.IntentImpl;

/**
 * A policy intent required by a Tuxedo ATMI binding.
 */
public class AtmiBindingIntent extends IntentImpl {

	/**
	 * Creates an unnamed intent; callers set its name and description.
	 */
	public AtmiBindingIntent() {
		super();
	}
}
