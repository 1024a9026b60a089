/*
 * Describes one VIEW/VIEW32 field and calls its reflected getter or setter on a view object. Array
 * fields are read and written one element per call through an index that advances after each
 * successful call and is shared by reads and writes. The configured count, not the object, gives
 * the number of elements.
 */
package com.oracle.jatmi.transform;

import com.oracle.jatmi.JatmiLogger;

import java.lang.reflect.Method;

import weblogic.wtc.jatmi.TPException;

public class TuxFieldViewSerialize implements ITuxField {

	private String name;
    private int fieldType;
	private Method setter;
	private Method getter;
	/**
	 * Next element index for array fields; starts at 0 and is never reset.
	 */
	private int nextIndex;
	private boolean isArray;
	/**
	 * Defaults to 1 for scalar fields; getSize returns it regardless of the object passed.
	 */
	private int count;
	/**
	 * True means indexed setters take (index, value); false means (value, index).
	 */
	private boolean beanConventions;

	/**
	 * constructor for TuxField.
	 */
    public TuxFieldViewSerialize(String nm, int type, boolean array)
	{
		name = nm;
		fieldType = type;
        isArray = array;
        beanConventions = true;
        nextIndex = 0;
        setter  = null;
        getter  = null;
        count = 1;
	}

    public void setGetter(Method method)
    {
		getter = method;
	 }

    public void setCount(int max)
	 {
		 count = max;
	 }
	 
    public void setSetter(Method method , boolean useBeanConv)
	 {
        setter = method;
        beanConventions = useBeanConv;
	 }

	public void setConventions(boolean useBeanConv)
	{
        beanConventions = useBeanConv;
	}

	/**
	 * Returns the type code of the field.
	 */
	public int getType()
	{
		return fieldType;
	}
	
	/**
	 * Returns the name of the field.
	 */
	public String getName()
	{
		return name;
    }

	public int getSize(Object obj)
	{
		return count;
	}

	public void setValue(Object object, Object value)
		throws TPException
	{
        try{
            Object[] args; 
            if(!isArray)
                args = new Object[] { value };
            else
            {
				// For example, at index 2 a bean-convention setter is called as set(2, value),
				// otherwise as set(value, 2).
				if (beanConventions)
                    args = new Object[] { new Integer(nextIndex), value };
				else
                    args = new Object[] { value, new Integer(nextIndex) };
            }           
            // Any Throwable from building or invoking the call is logged and rethrown as TPEINVAL,
            // and the index is not advanced.
            setter.invoke( object, args);
            if (isArray) nextIndex++;
		}
			catch (Throwable e)
       {
		Object[] objs=new Object[1];
		objs[0]=name;
		JatmiLogger.logFatal("TuxClassViewSerialize","setValue", "DXF_0056", objs);
		throw new TPException(TPException.TPEINVAL,
		                "Error setting VIEW/VIEW32 field " + name);
       }
	}

	public Object getValue(Object object)
		throws TPException
    {
		Object value;
		try {
            if(isArray)
            {
                // Array fields are read through the indexed getter, one element per call.
                value = getter.invoke( object, new Integer(nextIndex));
                nextIndex++;
            }
			else
            	value = getter.invoke( object, (java.lang.Object[])null);
		}
        catch (Throwable e)
        {
        	Object[] objs=new Object[1];
            objs[0]=name;
            JatmiLogger.logFatal("TuxClassViewSerialize","getValue", "DXF_0057", objs);
			throw new TPException(TPException.TPEINVAL,
		    	            "Error getting value of VIEW/VIEW32 field " + name);
		}
		return value;
	}
}
