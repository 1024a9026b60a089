/*
 * Builds a table of field descriptors, keyed by name, for a view object by reflecting over the
 * public methods its own class declares. Each getter or setter whose name Accessors resolves to a
 * field name creates or updates one TuxFieldViewSerialize. That descriptor keeps the Method to
 * call, an array flag, an element count and the argument order for indexed setters. The argument
 * order is one flag shared by the whole class: a two-argument setter whose parameters settle it
 * fixes it, and ambiguous (int, int) setters seen earlier are corrected after the loop. getField
 * and getType then answer lookups by field name.
 */
package com.oracle.jatmi.transform;

import com.oracle.jatmi.JatmiLogger;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import weblogic.wtc.jatmi.TPException;

public class TuxClassViewSerialize implements ITuxClass {
	/**
	 * A getter and a setter that resolve to the same field name share one entry.
	 */
	private HashMap nameToField; // field name to TuxFieldViewSerialize
	/**
	 * True once a two-argument setter has settled the argument order; later (int, int) setters are
	 * then no longer queued.
	 */
	private boolean setterConventionsSet; 
	/**
	 * Current index-before-value flag, handed to each setter as it is registered.
	 */
	private boolean setterBeanConventions; 
	private Accessors.AccessorName conventions; // accessor naming conventions

	/**
	 * view class constructor that uses introspection to obtain field metadata
	 * 
	 * @param buffer
	 *            view object whose class is introspected.
	 * @param conv
	 *            determines which naming conventions to use.
	 */
	public TuxClassViewSerialize(Object buffer, Accessors.AccessorName conv)
			throws TPException {
		Class viewClass = buffer.getClass();
		nameToField = new HashMap(64);
		conventions = conv;
		setterConventionsSet = false;
		setterBeanConventions = true;
		// Names of fields whose (int, int) setters were registered before the argument order was
		// settled.
		LinkedList setterList = new LinkedList();

		// use introspection to determine methods
		Method[] methods = viewClass.getMethods();
		for (int i = 0; i < methods.length; i++) {

			Method method = methods[i];
			// Inherited methods are skipped, so only accessors declared by the view class itself
			// become fields.
			if (method.getDeclaringClass() == viewClass) {
				String name = method.getName();

				// filter out field handling methods, not getters/setters
				if ((name.length() > 5)
						&& (name.startsWith("etC_", 1) || name.startsWith("etL_", 1))
						&& (name.charAt(0) == 'g' || name.charAt(0) == 's')
						|| name.endsWith("AssociatedFieldHandling"))
					continue;

				// is field getter?
				String fldName = Accessors.getterNameToField(name, conventions);
				if (fldName != null) {
					Class[] args = method.getParameterTypes();
					Class fieldType = method.getReturnType();
					boolean isArray = false;
					int count = 1;
					boolean setCount = false;

					// A void return or more than one parameter means this is not a getter.
					if (void.class.equals(fieldType) || (args.length > 1))
						continue;

					// A single parameter must be an int index, as in getX(int), which marks an
					// indexed getter.
					if (args.length == 1) {
						if (!int.class.equals(args[0]))
							continue;
						isArray = true;
					} else if (fieldType.isArray()) {

						// byte[] is a single binary field, other arrays
						// are counted element by element
						Class baseType = fieldType.getComponentType();
						if (!byte.class.equals(baseType)) {
							isArray = true;
							fieldType = baseType;

							// count size of array
							try {
								// Calls the no-argument getter on the supplied buffer, so the
								// count reflects this object; a null array counts as zero
								// elements.
								Object objArray = method.invoke(buffer,
										(java.lang.Object[]) null);
								if (objArray == null)
									count = 0;
								else
									count = Array.getLength(objArray);
								setCount = true;
							} catch (Exception e) {
								Object[] objs=new Object[1];
			  					objs[0]=name;
								JatmiLogger.logFatal("TuxClassViewSerialize",
										"TuxClassViewSerialize", "DXF_0053", objs);
								throw new TPException(TPException.TPEINVAL,
										"Cannot determine size of array field "
												+ name + ". (" + e.getMessage()
												+ ")");
							}

						}
					}
					// The entry is created by whichever accessor is seen first, so its type code
					// comes from that accessor.
					TuxFieldViewSerialize tuxField = (TuxFieldViewSerialize) nameToField
							.get(fldName);
					if (tuxField == null) {
						int type = getTuxType(fieldType);
						tuxField = new TuxFieldViewSerialize(fldName, type, isArray);
						JatmiLogger.logDebug("TuxClassViewSerialize", "TuxClassViewSerialize",": add \"" + fldName
											+ "\" to nameToField");
						nameToField.put(fldName, tuxField);
					}

					// An array-returning getter records only the count; the entry's getter comes
					// from a plain or indexed getter.
					if (setCount) // array
						tuxField.setCount(count);
					else
						tuxField.setGetter(method);
					continue;
				}

				// is field setter?
				fldName = Accessors.setterNameToField(name, conventions);
				if (fldName == null)
					continue;

				boolean isArray = false;
				// Setters with a non-void return are ignored.
				if (void.class.equals(method.getReturnType())) {
					Class[] args = method.getParameterTypes();
					if (args.length == 0)
						continue;

					Class type1;
					if (args.length > 2) // invalid method
						continue;
					else if (args.length == 2) {
						Class type2 = args[1];
						type1 = args[0];
						isArray = true;
						// For example setX(String, int) puts the value first, which fixes non-bean
						// order for the whole class.
						if (!int.class.equals(type1)) {
							// value before index: not bean conventions
							setterBeanConventions = false;
							setterConventionsSet = true;
						} else if (int.class.equals(type2)) {
							// could be EJB or bean conventions
							if (!setterConventionsSet) {
								setterBeanConventions = (conventions == Accessors.AccessorName.CONVENTIONS_BEAN);
								setterList.add(fldName);
							}
						} else {
							// index before value: bean conventions
							setterBeanConventions = true;
							setterConventionsSet = true;
							type1 = type2;
						}

					} else {
						type1 = args[0];
						// Single-parameter setters accept byte[] as one binary value; any other
						// array parameter is skipped.
						if (type1.isArray()) {
							Class baseType = type1.getComponentType();
							if (!byte.class.equals(baseType))
								continue;
						}
					}
					TuxFieldViewSerialize tuxField = (TuxFieldViewSerialize) nameToField
							.get(fldName);

					if (tuxField == null) {
						int type = getTuxType(type1);
						tuxField = new TuxFieldViewSerialize(fldName, type, isArray);
						JatmiLogger.logDebug("TuxClassViewSerialize", "TuxClassViewSerialize","add \"" + fldName
											+ "\" to nameToField");
						nameToField.put(fldName, tuxField);
					}
					// Passes the flag as it stands at this point, so a field keeps the value seen
					// at its registration unless it was queued.
					tuxField.setSetter(method, setterBeanConventions);
				}

			}
		}

		// apply the detected setter convention to ambiguous (int, int) setters
		if (setterConventionsSet && (setterList.size() > 0)) {
			TuxFieldViewSerialize tuxField;
			String sName;
			for (Iterator iter = setterList.iterator(); iter.hasNext();) {
				sName = (String) iter.next();
				tuxField = (TuxFieldViewSerialize) nameToField.get(sName);
				if (tuxField != null)
					tuxField.setConventions(setterBeanConventions);
			}
		}
	}

	public ITuxField getField(String name) {
		return (ITuxField) nameToField.get(name);
	}

	public int getType(String name) {
		TuxFieldViewSerialize tuxField = (TuxFieldViewSerialize) nameToField
				.get(name);
		// An unknown field name gives -1.
		if (tuxField == null)
			return -1;
		return tuxField.getType();
	}

	private static int getTuxType(Class javaType) {

		// Only byte[] maps to a type code; any other array gives -1.
		if (javaType.isArray()) {
			Class baseType = javaType.getComponentType();
			if (byte.class.equals(baseType))
				return 6;
			return -1;
		}

		// Translates the Primitives type code into this package's field type code; any code
		// without a case gives -1.
		int typeCode = Primitives.getPrimitiveTypeCode(javaType);

		switch (typeCode) {
		case 2:
			return 0;
		case 3:
			return 1;
		case 5:
			return 2;
		case 6:
			return 3;
		case 7:
			return 4;
		case 8:
			return 5;
		case 9:
			return 8;
		default:
			return -1;
		}
	}

}
