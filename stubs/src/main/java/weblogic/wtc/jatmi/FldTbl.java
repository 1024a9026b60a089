/*
 * Stand-in for Oracle's weblogic.wtc.jatmi.FldTbl: a field table, which an
 * application implements to name its FML/FML32 fields.
 */
package weblogic.wtc.jatmi;

public interface FldTbl {

	public String[] getFldNames();

	/** The field id of name, or -1 when the table does not hold it. */
	public int name_to_Fldid(String name);
}
