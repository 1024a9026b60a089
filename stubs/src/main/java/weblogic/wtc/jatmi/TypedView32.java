/*
 * Stand-in for Oracle's weblogic.wtc.jatmi.TypedView32: the base class of an
 * application's view classes for a VIEW32 buffer.
 */
package weblogic.wtc.jatmi;

public abstract class TypedView32 extends ViewBuffer {
	private static final long serialVersionUID = 1L;

	public String getType() {
		return "VIEW32";
	}
}
