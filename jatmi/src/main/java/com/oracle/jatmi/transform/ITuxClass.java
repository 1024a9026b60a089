package com.oracle.jatmi.transform;

/**
 * Reflected UBF buffer.
 */
public interface ITuxClass {
	
	/**
	 * Get the actual field object
	 * @param fldName	Name of the field to retrieve
	 * @return		The field, or null if not found
	 */
	public ITuxField getField(String fldName);
	
	/**
	 * Get the actual field type
	 * @param fldName	Name of the field to retrieve
	 * @return	The field type, or -1 if no such field is defined
	 */
	public int getType(String fldName);

}
