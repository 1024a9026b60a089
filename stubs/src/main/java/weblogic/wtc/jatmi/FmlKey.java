/*
 * Stand-in for Oracle's weblogic.wtc.jatmi.FmlKey: the key of one field
 * occurrence in an FML buffer.
 */
package weblogic.wtc.jatmi;

import java.io.Serializable;

public class FmlKey implements Comparable<FmlKey>, Serializable {
	private static final long serialVersionUID = 1L;

	private final int fldid;
	private final int occurrence;

	public FmlKey(int fldid, int occurrence) {
		this.fldid = fldid;
		this.occurrence = occurrence;
	}

	public int get_fldid() {
		return fldid;
	}

	public int compareTo(FmlKey other) {
		int c = Integer.compare(fldid, other.fldid);
		return c != 0 ? c : Integer.compare(occurrence, other.occurrence);
	}

	public boolean equals(Object other) {
		return other instanceof FmlKey && compareTo((FmlKey) other) == 0;
	}

	public int hashCode() {
		return fldid * 31 + occurrence;
	}
}
