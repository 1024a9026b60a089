package com.oracle.jatmi;

/**
 * Factory for the Tuxedo ATMI binding model.
 */
public interface AtmiBindingFactory {

	/**
	 * Creates a binding model whose fields the caller then sets.
	 */
	public AtmiBinding createAtmiBinding();
}
