/*
 * Stand-in for Oracle's weblogic.wtc.jatmi.TypedString: a STRING buffer.
 */
package weblogic.wtc.jatmi;

public class TypedString implements TypedBuffer {
	private static final long serialVersionUID = 1L;

	private final StringBuffer text;

	public TypedString() {
		this("");
	}

	public TypedString(String s) {
		text = new StringBuffer(s);
	}

	public StringBuffer getStringBuffer() {
		return text;
	}

	public String getType() {
		return "STRING";
	}

	public String getSubtype() {
		return null;
	}

	public String toString() {
		return text.toString();
	}
}
