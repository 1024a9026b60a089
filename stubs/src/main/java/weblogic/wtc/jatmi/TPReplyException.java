/*
 * Stand-in for Oracle's weblogic.wtc.jatmi.TPReplyException: a failed service
 * call (TPESVCFAIL) that still carries the service's reply buffer.
 */
package weblogic.wtc.jatmi;

public class TPReplyException extends TPException {
	private static final long serialVersionUID = 1L;

	private final Reply reply;

	public TPReplyException(int tperrno, int tpurcode, Reply reply) {
		super(tperrno, tpurcode, "Service failed (TPESVCFAIL), tpurcode " + tpurcode);
		this.reply = reply;
	}

	public Reply getExceptionReply() {
		return reply;
	}
}
