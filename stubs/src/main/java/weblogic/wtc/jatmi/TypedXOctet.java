/*
 * Stand-in for Oracle's weblogic.wtc.jatmi.TypedXOctet: an X_OCTET buffer.
 */
package weblogic.wtc.jatmi;

public class TypedXOctet extends ByteArrayBuffer {
	private static final long serialVersionUID = 1L;

	public String getType() {
		return "X_OCTET";
	}
}
