/*
 * Stand-in for Oracle's weblogic.wtc.jatmi.TypedView: the base class of an
 * application's view classes for a VIEW buffer.
 */
package weblogic.wtc.jatmi;

public abstract class TypedView extends ViewBuffer {
	private static final long serialVersionUID = 1L;

	public String getType() {
		return "VIEW";
	}
}
