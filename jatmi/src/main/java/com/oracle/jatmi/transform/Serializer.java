package com.oracle.jatmi.transform;

import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedBuffer;

/**
 * Base for serializers that write Java values into one typed buffer by field name, using the given
 * accessor convention.
 */
public abstract class Serializer {
	
	protected TypedBuffer _buff;
	protected Accessors.AccessorName _conventions;
	
	/**
	 * A base constructor for Field/ViewSerializers to associate a typed
	 * buffer and an accessor convention.
	 * @param buff	Buffer to work with
	 * @param conv	Class of accessor to use
	 */
	public Serializer(TypedBuffer buff, Accessors.AccessorName conv) {	
		_buff = buff;
		_conventions = conv;
	}
	
	/**
	 * Places an object into the buffer using the specified field name
	 * @param arg	The data to be marshalled into the buffer
	 * @param name	The field name to bind the data to
	 * @throws TPException	if marshalling fails
	 */
	public abstract void serialize(Object arg, String name) throws TPException;
}
