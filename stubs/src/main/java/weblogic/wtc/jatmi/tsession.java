/*
 * Stand-in for Oracle's workstation-client session, weblogic.wtc.jatmi.tsession:
 * a TCP connection to the workstation listener of the Tuxedo domain stand-in
 * (standin.tuxedo.TuxedoDomain). Requests and replies travel as serialized
 * Java objects: the sign-on fields, then {service, buffer, no-reply flag} per
 * call, answered by {tperrno, Reply, message}.
 */
package weblogic.wtc.jatmi;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class tsession {
	private final Socket socket;
	private final ObjectOutputStream out;
	private final ObjectInputStream in;

	/**
	 * Opens a session to the listener at host:port and signs on with the
	 * fields of a TPINIT. Fails at once when nothing listens there.
	 */
	public tsession(String host, int port, String usrname, String cltname, String grpname,
			String passwordIdentifier, String userPasswordIdentifier) throws TPException {
		try {
			socket = new Socket(host, port);
			out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(new String[] { usrname, cltname, grpname, passwordIdentifier, userPasswordIdentifier });
			out.flush();
			in = new ObjectInputStream(socket.getInputStream());
		} catch (IOException e) {
			throw new TPException(TPException.TPESYSTEM, "Cannot open a session to //" + host + ":" + port + " (" + e + ")");
		}
	}

	/** Calls service svc with data and waits for its reply. */
	public synchronized Reply tpcall(String svc, TypedBuffer data, int flags) throws TPException {
		// flags is ignored here, unlike Tuxedo's tpcall, which honours TPNOBLOCK and TPNOTIME.
		Object[] answer;
		try {
			send(svc, data, false);
			answer = (Object[]) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new TPException(TPException.TPESYSTEM, "Lost the session to the Tuxedo domain (" + e + ")");
		}
		int tperrno = (Integer) answer[0];
		Reply reply = (Reply) answer[1];
		if (tperrno == TPException.TPESVCFAIL) {
			throw new TPReplyException(tperrno, reply.gettpurcode(), reply);
		}
		if (tperrno != 0) {
			throw new TPException(tperrno, (String) answer[2]);
		}
		return reply;
	}

	/** Sends data to service svc and returns at once: no reply is awaited. */
	public synchronized void tpacall(String svc, TypedBuffer data, int flags) throws TPException {
		// Always no-reply here, unlike Tuxedo's tpacall, which expects a reply without TPNOREPLY.
		try {
			send(svc, data, true);
		} catch (IOException e) {
			throw new TPException(TPException.TPESYSTEM, "Lost the session to the Tuxedo domain (" + e + ")");
		}
	}

	/** Ends the session. */
	public synchronized void tpterm() {
		try {
			socket.close();
		} catch (IOException e) {
			// the session is gone either way
		}
	}

	private void send(String svc, TypedBuffer data, boolean noReply) throws IOException {
		out.writeObject(new Object[] { svc, data, noReply });
		out.flush();
		out.reset();
	}
}
