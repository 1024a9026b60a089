package com.oracle.jatmi.transform;

/**
 * Debug output that does not depend on JatmiLogger (which uses it while it
 * is being built): the text goes to standard error when the system property
 * com.oracle.jatmi.transform.Debug is true.
 */
public class Debug {

	public static void debug(String msg) {
		// Boolean.getBoolean is read on every call, so setting the property at run time takes
		// effect at once.
		if (Boolean.getBoolean("com.oracle.jatmi.transform.Debug")) {
			System.err.println(msg);
		}
	}

	public static void trace(String msg) {
		debug(msg);
	}
}
