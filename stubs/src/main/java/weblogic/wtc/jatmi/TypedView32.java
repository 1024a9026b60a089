/*
 * Stand-in for Oracle's weblogic.wtc.jatmi.TypedView32: the base class of an
 * application's view classes for a VIEW32 buffer; the subtype is the view's name.
 */
package weblogic.wtc.jatmi;

public abstract class TypedView32 implements TypedBuffer {
	private static final long serialVersionUID = 1L;

	public String getType() {
		return "VIEW32";
	}

	public String getSubtype() {
		return getClass().getSimpleName();
	}
}
