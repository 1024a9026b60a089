/*
 * Stand-in for Oracle's weblogic.wtc.jatmi.TypedXCommon: the base class of an
 * application's view classes for an X_COMMON buffer.
 */
package weblogic.wtc.jatmi;

public abstract class TypedXCommon extends ViewBuffer {
	private static final long serialVersionUID = 1L;

	public String getType() {
		return "X_COMMON";
	}
}
