/*
 * Holds a class name together with a Class object, both set by the constructor and returned by the
 * getters.
 */
package com.oracle.jatmi.transform;

public class ClassTracker
{
    private String className;
    private Class classClass;

    public ClassTracker(String n, Class c)
    {
	className = n;
	classClass = c;
    }

    public String getClassName()
    {
	return className;
    }

    public Class getClassClass()
    {
	return classClass;
    }
}
