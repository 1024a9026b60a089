/*
 * Part of the stand-in for Oracle's weblogic.wtc.jatmi byte buffers: the byte
 * array and send size that TypedCArray and TypedXOctet share.
 */
package weblogic.wtc.jatmi;

abstract class ByteArrayBuffer implements TypedBuffer {
	private static final long serialVersionUID = 1L;

	public byte[] carray = new byte[0];
	private int sendSize;

	public void setSendSize(int size) {
		sendSize = size;
	}

	public String getSubtype() {
		return null;
	}
}
