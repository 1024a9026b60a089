/*
 * Stand-in for Oracle's weblogic.wtc.jatmi.TypedXCType: the base class of an
 * application's view classes for an X_C_TYPE buffer.
 */
package weblogic.wtc.jatmi;

public abstract class TypedXCType extends ViewBuffer {
	private static final long serialVersionUID = 1L;

	public String getType() {
		return "X_C_TYPE";
	}
}
