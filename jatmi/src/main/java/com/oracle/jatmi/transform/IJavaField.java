package com.oracle.jatmi.transform;

import weblogic.wtc.jatmi.TPException;

/**
 * Reflected Java field
 */
public interface IJavaField {
	
	// Attributes
	
	/**
	 * Get the name of the field in the UBF buffer
	 * @return	Name in Java
	 */
	public String getName();
	
	/**
	 * Get the native Java type for the field
	 * @return	Native Java type associated with this name
	 */
	public Object getType();
	
	// Operations
	
	/**
	 * Sets an object value for a field
	 * @param object	Object to set the value for
	 * @param value		Value to set the field to
	 * @throws TPException	if the field is not accessible
	 */
	public void setValue(Object object, Object value) throws TPException;
	
	/**
	 * Retrieve the object value for a field
	 * @param object	Object to get the value from
	 * @return			The value of the field
	 * @throws TPException		If the field is not accessible
	 */
	public Object getValue(Object object) throws TPException;
	
}
