/*
 * Stand-in for Oracle's weblogic.wtc.jatmi.TypedXOctet: an X_OCTET buffer.
 */
package weblogic.wtc.jatmi;

public class TypedXOctet implements TypedBuffer {
	private static final long serialVersionUID = 1L;

	public byte[] carray = new byte[0];
	private int sendSize;

	public void setSendSize(int size) {
		sendSize = size;
	}

	public String getType() {
		return "X_OCTET";
	}

	public String getSubtype() {
		return null;
	}
}
