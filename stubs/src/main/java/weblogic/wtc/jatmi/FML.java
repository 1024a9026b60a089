/*
 * Stand-in for Oracle's weblogic.wtc.jatmi.FML: the field operations of an
 * FML or FML32 buffer, only those this project calls.
 */
package weblogic.wtc.jatmi;

import java.util.Iterator;

public interface FML {

	/** Sets occurrence occ of field fldid. */
	public void Fchg(int fldid, int occ, Object value) throws Ferror;

	/** Returns occurrence occ of field fldid. */
	public Object Fget(int fldid, int occ) throws Ferror;

	/** Number of occurrences of field fldid. */
	public int Foccur(int fldid);

	/** Iterates over Map.Entry items keyed by FmlKey, in field id then occurrence order. */
	public Iterator Fiterator() throws Ferror;

	/** The name of field fldid, looked up in the buffer's field tables. */
	public String Fname(int fldid) throws Ferror;

	/** The field type encoded in the field id. */
	public int Fldtype(int fldid);

	public void setFieldTables(FldTbl[] tables);
}
