/*
 * Stand-in for Oracle's weblogic.wtc.jatmi.TPException (WebLogic Tuxedo
 * Connector), which no package registry serves: only the members this
 * project calls. Error numbers follow Tuxedo's tperrno numbering.
 */
package weblogic.wtc.jatmi;

public class TPException extends Exception {
	private static final long serialVersionUID = 1L;

	public static final int TPEINVAL = 4;
	public static final int TPENOENT = 6;
	public static final int TPESVCERR = 10;
	public static final int TPESVCFAIL = 11;
	public static final int TPESYSTEM = 12;
	public static final int TPEITYPE = 17;

	private final int tperrno;
	private final int tpurcode;

	public TPException(int tperrno, String msg) {
		this(tperrno, 0, msg);
	}

	public TPException(int tperrno, int tpurcode, String msg) {
		super(msg);
		this.tperrno = tperrno;
		this.tpurcode = tpurcode;
	}

	public int gettperrno() {
		return tperrno;
	}

	public int gettpurcode() {
		return tpurcode;
	}
}
