package com.oracle.jatmi.transform;

import weblogic.wtc.jatmi.TPException;

/**
 * Reflected UBF field.
 */
public interface ITuxField {

	// Attributes

	/**
	 * Get field name
	 * @return		Name
	 */
	public String getName();

	/**
	 * Get field data type in the buffer
	 * @return		Field type code
	 */
	public int getType();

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

	/**
	 * Gets the size of a CARRAY/VIEW field
	 * @param object	The Typed Buffer object holding the field
	 * @return			Length of the field
	 */
	public int getSize(Object object);

}
