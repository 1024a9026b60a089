/*
 * Stand-in for Oracle's weblogic.wtc.jatmi.TypedXCType: the base class of an
 * application's view classes for an X_C_TYPE buffer; the subtype is the view's name.
 */
package weblogic.wtc.jatmi;

public abstract class TypedXCType implements TypedBuffer {
	private static final long serialVersionUID = 1L;

	public String getType() {
		return "X_C_TYPE";
	}

	public String getSubtype() {
		return getClass().getSimpleName();
	}
}
