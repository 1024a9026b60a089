package com.oracle.jatmi.provider;

/** The service by which a test gets at Client's references. */
public interface References {
	Bank bank();

	/**
	 * Any name other than TOUPPER or MAPPED falls back to the LONGREFERENCENAME reference.
	 */
	Upper upper(String name);
}
