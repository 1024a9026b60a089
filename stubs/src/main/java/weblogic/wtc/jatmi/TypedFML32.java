/*
 * Stand-in for Oracle's weblogic.wtc.jatmi.TypedFML32: an FML32 buffer, whose
 * field ids carry the field type from bit 25 up.
 */
package weblogic.wtc.jatmi;

public class TypedFML32 extends FmlBuffer {
	private static final long serialVersionUID = 1L;

	public TypedFML32() {
		super(null);
	}

	public TypedFML32(FldTbl[] tables) {
		super(tables);
	}

	public int Fldtype(int fldid) {
		return fldid >> 25;
	}

	public String getType() {
		return "FML32";
	}
}
