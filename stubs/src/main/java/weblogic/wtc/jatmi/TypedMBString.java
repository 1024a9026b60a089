/*
 * Stand-in for Oracle's weblogic.wtc.jatmi.TypedMBString: an MBSTRING buffer.
 */
package weblogic.wtc.jatmi;

public class TypedMBString implements TypedBuffer {
	private static final long serialVersionUID = 1L;

	private byte[] bytes = new byte[0];

	public void setBytes(byte[] data) {
		bytes = data;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public String getType() {
		return "MBSTRING";
	}

	public String getSubtype() {
		return null;
	}
}
