/*
 * One-operation contract behind Client's TOUPPER, MAPPED and LONGREFERENCENAME references.
 */
package com.oracle.jatmi.provider;

import com.oracle.jatmi.AtmiBindingException;

public interface Upper {
	String upper(String text) throws AtmiBindingException;
}
