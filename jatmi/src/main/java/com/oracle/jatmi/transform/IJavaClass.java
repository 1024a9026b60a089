package com.oracle.jatmi.transform;

/**
 * Reflected Java class
 */
public interface IJavaClass {
	
	/**
	 * Get a list of acceptable fields for this Java class
	 * @return	array of acceptable fields, empty if there are no acceptable fields
	 */
	public IJavaField[] getFields();
}
