/*
 * Stand-in for Oracle's weblogic.wtc.jatmi.TypedView: the base class of an
 * application's view classes for a VIEW buffer; the subtype is the view's name.
 */
package weblogic.wtc.jatmi;

public abstract class TypedView implements TypedBuffer {
	private static final long serialVersionUID = 1L;

	public String getType() {
		return "VIEW";
	}

	public String getSubtype() {
		return getClass().getSimpleName();
	}
}
