package com.oracle.jatmi.transform;

import weblogic.wtc.jatmi.Decimal;

/**
 * Java type codes used by the conversions: a primitive and its wrapper share
 * one code, and every class that is not a simple type gets code 10.
 */
public class Primitives {

	/**
	 * The row index is the type code, and a primitive shares its row with its wrapper. The order
	 * must match NAMES and the codes mapped in TuxClassViewSerialize.getTuxType.
	 */
	private static final Class[][] CLASSES = {
		{ boolean.class, Boolean.class },
		{ byte.class, Byte.class },
		{ short.class, Short.class },
		{ int.class, Integer.class },
		{ long.class, Long.class },
		{ char.class, Character.class },
		{ float.class, Float.class },
		{ double.class, Double.class },
		{ String.class },
		{ Decimal.class }
	};

	/**
	 * Indexed by type code. It has one more entry than CLASSES, so code 10 maps to "Object".
	 */
	private static final String[] NAMES = {
		"boolean", "byte", "short", "int", "long", "char", "float", "double", "String", "Decimal", "Object"
	};

	/**
	 * Get the type code of a class
	 * @param cls	The class
	 * @return	0 boolean, 1 byte, 2 short, 3 int, 4 long, 5 char, 6 float, 7 double,
	 *		8 String, 9 Decimal, 10 any other class
	 */
	public static int getPrimitiveTypeCode(Class cls) {
		for (int code = 0; code < CLASSES.length; code++) {
			for (int i = 0; i < CLASSES[code].length; i++) {
				if (CLASSES[code][i] == cls) {
					return code;
				}
			}
		}
		// 10 equals CLASSES.length, which makes it the index of "Object" in NAMES.
		return 10;
	}

	/**
	 * Get the type code of the class of an object
	 * @param obj	The object
	 * @return	The type code of its class
	 */
	public static int getPrimitiveTypeCode(Object obj) {
		// A null object throws NullPointerException.
		return getPrimitiveTypeCode(obj.getClass());
	}

	/**
	 * Get the name of a type code
	 * @param code	The type code
	 * @return	The Java type name
	 */
	public static String getName(int code) {
		// A code outside 0..10 throws ArrayIndexOutOfBoundsException.
		return NAMES[code];
	}
}
