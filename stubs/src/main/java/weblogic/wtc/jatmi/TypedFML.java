/*
 * Stand-in for Oracle's weblogic.wtc.jatmi.TypedFML: a 16-bit FML buffer,
 * whose field ids carry the field type in bits 13-15.
 */
package weblogic.wtc.jatmi;

public class TypedFML extends FmlBuffer {
	private static final long serialVersionUID = 1L;

	public TypedFML() {
		super(null);
	}

	public int Fldtype(int fldid) {
		return (fldid >> 13) & 7;
	}

	public String getType() {
		return "FML";
	}
}
