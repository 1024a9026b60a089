package com.oracle.jatmi.transform;

public class StringUtil {

	/**
	 * @param s	The string to test
	 * @return	true when the string is null or empty
	 */
	public static boolean isEmpty(String s) {
		// The null test runs first, so length() is never called on null.
		return s == null || s.length() == 0;
	}
}
