/*
 * Stand-in for Oracle's weblogic.wtc.jatmi.TypedCArray: a CARRAY buffer.
 */
package weblogic.wtc.jatmi;

public class TypedCArray implements TypedBuffer {
	private static final long serialVersionUID = 1L;

	public byte[] carray = new byte[0];
	private int sendSize;

	public void setSendSize(int size) {
		sendSize = size;
	}

	public String getType() {
		return "CARRAY";
	}

	public String getSubtype() {
		return null;
	}
}
