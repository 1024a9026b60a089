package com.oracle.jatmi.transform;

import java.util.HashMap;

import weblogic.wtc.jatmi.FldTbl;

/**
 * Represents a UBF buffer to be marshalled from Java objects to
 * a typed buffer.
 */
public class TuxClassFMLSerialize implements ITuxClass {
	
	/**
	 * The field type sits in the upper bits of the field id: 3 bits at bit 13 for FML, 6 bits at
	 * bit 25 for FML32. For example, FML id 49252 (6 << 13 | 100) gives type 6.
	 */
	private static final int FTSHIFT = 13;
	private static final int FTMASK = 0x0007;
	private static final int FTSHIFT32 = 25;
	private static final int FTMASK32 = 0x3F;
	
	private HashMap nameToField;
	private boolean isFML32;
	
	/**
	 * Creates a new <code>TuxClassFMLSerialize</code> instance 
	 * @param is32Bit	Whether this is a 32 bit FML buffer or not
	 */
	public TuxClassFMLSerialize(boolean is32Bit) {
		isFML32 = is32Bit;
		nameToField = new HashMap(128);
	}
	
	/**
	 * Adds a <code>FldTbl</code> symbol table to this class.  By invoking addTable multiple times, all the fields are added to this UBF class
	 * @param table		Field table
	 */
	public void addTable(FldTbl table) {
		String[] names = table.getFldNames();
		for (int i = 0; i < names.length; i++) {
			// The field type is encoded in the upper bits of the field id
			int id = table.name_to_Fldid(names[i]);
			int fldType;
			if (isFML32) {
				fldType = (id >> FTSHIFT32) & FTMASK32;
			}
			else {
				fldType = (id >> FTSHIFT) & FTMASK;
			}
			TuxFieldFMLSerialize tuxField = new TuxFieldFMLSerialize(names[i], id, fldType);
			// A name already added from an earlier table is replaced by this entry.
			nameToField.put(names[i], tuxField);
		}
	}
	
	/**
	 * Retrieves a field based upon a predefined field name
	 * @param fldName	Name o the field
	 * @return		The field, null if not found
	 */
	public ITuxField getField(String fldName) {
		
		return (ITuxField)nameToField.get(fldName);
	}
	
	/**
	 * Retrieves a field type based upon a predefined field name
	 * @param fldName	Name of the field
	 * @return	The field type, -1 if not found
	 */
	public int getType(String fldName) {
		
		TuxFieldFMLSerialize tuxField = (TuxFieldFMLSerialize)nameToField.get(fldName);
		// -1 marks an unknown name, since valid type codes are never negative.
		if (tuxField == null) {
			return -1;
		}
		return tuxField.getType();
	}
}
