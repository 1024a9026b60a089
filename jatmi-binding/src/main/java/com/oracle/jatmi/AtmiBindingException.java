package com.oracle.jatmi;

/**
 * Exception thrown while using the ATMI binding.
 */
public class AtmiBindingException extends Exception {
	private static final long serialVersionUID = -6981510217322032068L;

	/**
	 * Both codes stay 0 unless a constructor or setter gives them.
	 */
	protected int tperrno = 0;
	protected int tpurcode = 0;
	
	/**
	 * Any object attached to the failure; this class only stores and returns it.
	 */
	protected Object obj = null;

	/**
	 * Creates an AtmiBindingException with no message.
	 * 
	 */
	public AtmiBindingException() {
		super();
	}

	/**
	 * Creates an AtmiBindingException.
	 * 
	 * @param message the exception message.
	 */
	public AtmiBindingException(String message) {
		super(message);
	}

	/**
	 * Creates an AtmiBindingException.
	 * 
	 * @param message the exception message.
	 */
	public AtmiBindingException(int tperrno, String message) {
		// The message-only constructors take no cause, so getCause returns null for them.
		super(message);
		this.tperrno = tperrno;
	}

	/**
	 * Creates an AtmiBindingException.
	 * 
	 * @param message the exception message.
	 */
	public AtmiBindingException(int tperrno, int tpurcode, String message) {
		super(message);
		this.tperrno = tperrno;
		this.tpurcode = tpurcode;
	}
	
	/**
	 * Creates an AtmiBindingException.
	 * 
	 * @param message the exception message
	 * @param cause the cause of this exception.
	 */
	public AtmiBindingException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates an AtmiBindingException with the specified cause.
	 * 
	 * @param cause the cause of this exception.
	 */
	public AtmiBindingException(Throwable cause) {
		super(cause);
	}
	
	public void setData(Object obj) {
		this.obj = obj;
	}
	
	public Object getData() {
		return obj;
	}
	
	public void setTperrno(int tperrno) {
		this.tperrno = tperrno;
	}
	
	public int getTperrno() {
		return tperrno;
	}
	
	public void setTpurcode(int tpurcode) {
		this.tpurcode = tpurcode;
	}
	
	public int getTpurcode() {
		return tpurcode;
	}
}
