/*
 * Part of the Tuxedo domain stand-in: a service advertised in the domain.
 */
package standin.tuxedo;

import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TypedBuffer;

public interface TuxedoService {

	/**
	 * Serves one request: returns the reply buffer and tpurcode, or fails with
	 * a TPReplyException that carries the tpurcode and an error buffer (TPFAIL).
	 */
	public Reply call(TypedBuffer request) throws TPException;
}
