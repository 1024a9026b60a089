package com.oracle.jatmi.impl;

import com.oracle.jatmi.AtmiBinding;
import com.oracle.jatmi.AtmiBindingFactory;

/**
 * Factory for creating implementation objects for the Tuxedo ATMI binding.
 */
public class AtmiBindingFactoryImpl implements AtmiBindingFactory {
	/**
	 * Returns a new AtmiBindingImpl per call; the factory never reuses one.
	 */
	public AtmiBinding createAtmiBinding() {
		return new AtmiBindingImpl();
	}
}
