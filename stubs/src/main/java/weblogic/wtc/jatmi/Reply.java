/*
 * Stand-in for Oracle's weblogic.wtc.jatmi.Reply: a service's reply buffer
 * and its tpurcode.
 */
package weblogic.wtc.jatmi;

import java.io.Serializable;

public class Reply implements Serializable {
	private static final long serialVersionUID = 1L;

	private final TypedBuffer buffer;
	private final int tpurcode;

	public Reply(TypedBuffer buffer, int tpurcode) {
		this.buffer = buffer;
		this.tpurcode = tpurcode;
	}

	public TypedBuffer getReplyBuffer() {
		return buffer;
	}

	public int gettpurcode() {
		return tpurcode;
	}
}
