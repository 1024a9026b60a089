/*
 * Stand-in for Oracle's weblogic.wtc.jatmi.TypedCArray: a CARRAY buffer.
 */
package weblogic.wtc.jatmi;

public class TypedCArray extends ByteArrayBuffer {
	private static final long serialVersionUID = 1L;

	public String getType() {
		return "CARRAY";
	}
}
