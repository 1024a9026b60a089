package com.oracle.jatmi.transform;

/**
 * Tells which type coercions CoercionUtil may perform.
 */
public class TypeMap {

	/**
	 * Compare a source and a target type code
	 * @param from	Type code of the value
	 * @param to	Type code to coerce the value into
	 * @return	0 when the value may be coerced, non-zero when its type is not simple
	 */
	public static int compareTypes(int from, int to) {
		// Any pair of codes both below 10, negatives included, gives 0; compareTypes(5, 10) gives
		// 1.
		if (from < 10 && to < 10) {
			return 0;
		}
		return 1;
	}
}
