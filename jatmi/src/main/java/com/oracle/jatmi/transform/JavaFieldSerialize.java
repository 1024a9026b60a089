package com.oracle.jatmi.transform;

import com.oracle.jatmi.JatmiLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import weblogic.wtc.jatmi.TPException;

/**
 * Reflected Java field
 */
public class JavaFieldSerialize implements IJavaField, Comparable {
	
    private Field field;
    private Method setter;
    private Method getter;
    private String name;
    
    // The levels of the getters and setters correspond to the class levels in the heirarchy
    private short setterLevel;
    private short getterLevel;
    private short fieldLevel;

    /**
     * Creates a new <code>JavaFieldSerialize</code> instance 
     * @param nm	Name specified for this field in the Java class
     */
    public JavaFieldSerialize(String nm) {
        name = nm;
        getter = null;
        setter = null;
        field = null;
    }
    
    // Comparable
    
    /**
     * Allows sorting of fields via a <code>TreeSet</code> 
     * @param other		Other object of type <code>JavaFieldSerialize</code> 
     * @return	negative if the other field is larger, positive if smaller, 0 if the same
     */
    public int compareTo(Object other) {
    	// Ensure stable serialization order by name comparison
    	return name.compareTo(((JavaFieldSerialize)other).name);
    }
    
    // Attributes
    
    /**
     * Get the name of the field in the UBF buffer
     * @return	Name in Java
     */
    public String getName() {
        return name;
    }
    
    /**
     * Set accessor for a specified level in the heirarchy
     * @param method	The setter to add for this field
     * @param level		The levels of the getters and setters correspond to the class levels in the heirarchy
     */
    public void addSetter(Method method, int level) {
    	// The last setter added wins, whatever its level.
    	setter = method;
    	setterLevel = (short)level;
    }
    
    /**
     * Add a getter for this field
     * @param method	The getter to add for this field
     * @param level		The levels of the getters and setters correspond to the class levels in the heirarchy
     * @param isPrefix	Whether this is a boolean "is" getter, which replaces an existing getter
     */
    public void addGetter(Method method, int level, boolean isPrefix) {
    	// The first plain getter is kept. An "is" getter always replaces it, whichever order they
    	// arrive in.
    	if (getter != null && !isPrefix)
    		return;
    	getter = method;
    	getterLevel = (short)level;
    }
    
    /**
     * Set public field
     * @param fld		Public field
     * @param level		Class level in heirarchy
     */
    public void addPublicField(Field fld, int level) {
    	// A field from a higher level replaces one from a lower level. On a tie, the first field
    	// added stays.
    	if (field != null && fieldLevel >= level) {
    		return;
    	}
    	field = fld;
    	fieldLevel = (short)level;
    }
    
    /**
     * After gathering fields and methods, this normalizes the field such that there is one accessor for a given field, this allows for identification of the field and the native Java type.
     */
	public void normalizeField() {
		// Nothing to resolve without a public field
		if (field == null) {
			// Without a public field, whatever accessors were found are kept unchanged.
			return;
		}
		// There be no accessors?
		if (setter == null && getter == null) {
			return;
		}
		// Handle a symetrical pair of accessors
		if (setter != null && getter != null && setterLevel == getterLevel)  {
			// If the field is declared at the same or a more basic level, use accessors instead
			if (fieldLevel <= setterLevel) {
				// The accessors hide the field then
				field = null;
				// A getter and setter on the same level hide a field declared at that level or a
				// lower one. For example, field at level 1 and accessors at level 2 means the
				// accessors are used.
				return;
			}
		}
		
		// In every other case the public field wins. This includes a lone getter or setter, or
		// accessors on different levels.
		getter = null;
		setter = null;
	}
	
	/**
	 * Retrive effective level of this field
	 * @return	level of the declaring class in the hierarchy
	 */
	public int getLevel() {
		if (field != null) {
			return fieldLevel;
		}
		if (setter == null) {
			return getterLevel;
		}
		// With both accessors present, the larger of the two levels is returned. For example,
		// setter 1 and getter 3 gives 3.
		if (getter != null && setterLevel <= getterLevel) {
			return getterLevel;
		}
		return setterLevel;
	}
	
    /**
     * Get the native Java type for the field
     * @return	Native Java type associated with this name
     */
    public Object getType() {
        // The type is taken from the field first, then the getter's return type, then the setter's
        // first parameter.
        if (field != null)
            return field.getType();
        else if (getter != null)
            return getter.getReturnType();
        else if (setter != null)
        {
            Class[] args = setter.getParameterTypes();
            return args[0];
        }
        else
            return null;
    }
    
    // Operations
    
    /**
     * Sets an object value for a field
     * @param object	Object to set the value for
     * @param value		Value to set the field to
     * @throws TPException	if the field is not accessible
     */
    public void setValue(Object object, Object value) throws TPException {
        // A public field is used in preference to the setter.
        if (field != null) { 
        	try {
        		field.set(object, value);
        	}
        	catch (Exception e) {
    			JatmiLogger.logFatal("JavaFieldSerialize", "setValue", "DXF_0045", new Object[] { name });
        		throw new TPException(TPException.TPEINVAL, "Error setting object value, field " + name);
        	}
        } else {
        	if (setter != null) {
        		try {
        			setter.invoke(object, value);
        		}
        		catch (Exception e) {
        			JatmiLogger.logFatal("JavaFieldSerialize", "setValue", "DXF_0046", new Object[] { name });
            		throw new TPException(TPException.TPEINVAL, "Error setting object value, field " + name);
        		}
        	}
        	else {
        		JatmiLogger.logFatal("JavaFieldSerialize", "setValue", "DXF_0047", new Object[] { name });
        		throw new TPException(TPException.TPEINVAL, "No access to field " + name);
        	}
        }
    }
    
    /**
     * Retrieve the object value for a field 
     * @param object	Object to get the value from
     * @return	The value of the field
     * @throws TPException	If the field is not accessible
     */
    public Object getValue(Object object) throws TPException {
    	Object value;
        if (field != null) {
        	try {
        		value = field.get(object);
        	}
        	catch (Exception e) {
    			JatmiLogger.logFatal("JavaFieldSerialize", "getValue", "DXF_0048", new Object[] { name });
            	throw new TPException(TPException.TPEINVAL, "Error getting object value, field " + name);
        	}
        } else {
        	if (getter != null) {
        		try {
        			// A null argument array invokes the getter with no arguments.
        			value = getter.invoke(object, (Object[])null);
        		}
        		catch (Exception e) {
        			JatmiLogger.logFatal("JavaFieldSerialize", "getValue", "DXF_0049", new Object[] { name });
        			throw new TPException(TPException.TPEINVAL, "Error getting object value, feidl " + name);
        		}
        	}
        	else {
        		JatmiLogger.logFatal("JavaFieldSerialize", "getValue", "DXF_0050", new Object[] { name });
        		throw new TPException(TPException.TPEINVAL, "No access to field " + name);
        	}
        }
        return value;
    }
}
