/*
 * Reads and writes one FML/FML32 field by id in successive occurrences, using a cursor that
 * advances after each successful Fchg or Fget.
 */
package com.oracle.jatmi.transform;

import com.oracle.jatmi.JatmiLogger;

import weblogic.wtc.jatmi.FML;
import weblogic.wtc.jatmi.TPException;

public class TuxFieldFMLSerialize implements ITuxField {
	private int fieldType;
	private int fieldId;
	private String name;
	/**
	 * Shared by setValue and getValue, so reads and writes on one instance continue from the same
	 * position; starts at occurrence 0.
	 */
	private int nextOccurence;
	
	public TuxFieldFMLSerialize(String nm, int id, int type) {
		name = nm;
		fieldId = id;
		fieldType = type;
		nextOccurence = 0;
	}

	public int getType() {
		return fieldType;
	}

	public String getName() {
		return name;
	}

	public int getSize(Object object) {
		// Counts the occurrences in the given buffer, independent of the cursor.
		return ((FML) object).Foccur(fieldId);
	}

	public void setValue(Object object, Object value) throws TPException {
		try {
			((FML) object).Fchg(fieldId, nextOccurence, value);
			nextOccurence++;
		} catch (Exception e) {
			Object[] objs=new Object[1];
			objs[0]=name;
			JatmiLogger.logFatal("TuxClassFMLSerialize", "setValue", "DXF_0054", objs);	
			throw new TPException(TPException.TPEINVAL,
					"Error setting FML/FML32 field " + name);
		}

	}

	public Object getValue(Object object) throws TPException {
		Object value;
		try {
			value = ((FML) object).Fget(fieldId, nextOccurence);
			nextOccurence++;
			return value;
		} catch (Exception e) {
			// On failure the cursor is not advanced and null is returned.
			JatmiLogger.logDebug("TuxClassFMLSerialize","getValue","Fail to get value of FML/FML32 field " + name);
		}
		return null;
	}
}
