/*
 * Stand-in for Oracle's weblogic.wtc.jatmi.Ferror: an FML buffer error.
 */
package weblogic.wtc.jatmi;

public class Ferror extends Exception {
	private static final long serialVersionUID = 1L;

	public Ferror(String msg) {
		super(msg);
	}
}
