/*
 * Stand-in for Oracle's weblogic.wtc.jatmi.TypedXML: an XML buffer.
 */
package weblogic.wtc.jatmi;

public class TypedXML implements TypedBuffer {
	private static final long serialVersionUID = 1L;

	public byte[] xmlarray;

	public TypedXML(int size) {
		xmlarray = new byte[size];
	}

	public String getType() {
		return "XML";
	}

	public String getSubtype() {
		return null;
	}
}
