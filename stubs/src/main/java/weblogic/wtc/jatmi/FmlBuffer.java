/*
 * Part of the stand-in for Oracle's weblogic.wtc.jatmi FML buffers: the field
 * storage that TypedFML and TypedFML32 share.
 */
package weblogic.wtc.jatmi;

import java.util.Iterator;
import java.util.TreeMap;

abstract class FmlBuffer implements FML, TypedBuffer {
	private static final long serialVersionUID = 1L;

	private final TreeMap<FmlKey, Object> fields = new TreeMap<FmlKey, Object>();
	// field tables are the application's classes: they do not travel with the buffer
	private transient FldTbl[] tables;

	FmlBuffer(FldTbl[] tables) {
		this.tables = tables;
	}

	public void Fchg(int fldid, int occ, Object value) throws Ferror {
		fields.put(new FmlKey(fldid, occ), value);
	}

	public Object Fget(int fldid, int occ) throws Ferror {
		Object value = fields.get(new FmlKey(fldid, occ));
		if (value == null) {
			throw new Ferror("FNOTPRES: occurrence " + occ + " of field " + fldid + " not present");
		}
		return value;
	}

	public int Foccur(int fldid) {
		return fields.subMap(new FmlKey(fldid, 0), new FmlKey(fldid, Integer.MAX_VALUE)).size();
	}

	public Iterator Fiterator() throws Ferror {
		return fields.entrySet().iterator();
	}

	public String Fname(int fldid) throws Ferror {
		if (tables != null) {
			for (FldTbl table : tables) {
				for (String name : table.getFldNames()) {
					if (table.name_to_Fldid(name) == fldid) {
						return name;
					}
				}
			}
		}
		throw new Ferror("FBADFLD: no name for field id " + fldid);
	}

	public void setFieldTables(FldTbl[] tables) {
		this.tables = tables;
	}

	public FldTbl[] getFieldTables() {
		return tables;
	}

	public String getSubtype() {
		return null;
	}
}
