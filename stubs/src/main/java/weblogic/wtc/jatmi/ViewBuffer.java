/*
 * Part of the stand-in for Oracle's weblogic.wtc.jatmi view buffers: an
 * application's view class is the view, and its name is the subtype.
 */
package weblogic.wtc.jatmi;

abstract class ViewBuffer implements TypedBuffer {
	private static final long serialVersionUID = 1L;

	public String getSubtype() {
		return getClass().getSimpleName();
	}
}
