/*
 * Stand-in for a Tuxedo domain and its workstation listener (WSL): no Tuxedo
 * can run here. It listens on a loopback port, serves one thread per session,
 * and calls the Java services advertised by name. Sign-on is not checked:
 * every session is accepted and printed with the user, client and group names
 * it received. No queues, conversations, transactions or administration.
 */
package standin.tuxedo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPReplyException;
import weblogic.wtc.jatmi.TypedBuffer;

public class TuxedoDomain implements AutoCloseable {
	private final ServerSocket listener;
	private final Map<String, TuxedoService> services = new ConcurrentHashMap<String, TuxedoService>();
	private final Set<Socket> sessions = ConcurrentHashMap.newKeySet();

	/** Starts the listener on a loopback port; port 0 picks a free one. */
	public TuxedoDomain(int port) throws IOException {
		listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::accept, "TuxedoDomain-WSL-" + getPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return listener.getLocalPort();
	}

	public void advertise(String name, TuxedoService service) {
		services.put(name, service);
	}

	/** Stops listening and ends the open sessions. */
	public void close() throws IOException {
		listener.close();
		for (Socket session : sessions) {
			session.close();
		}
	}

	private void accept() {
		while (!listener.isClosed()) {
			try {
				Socket socket = listener.accept();
				Thread session = new Thread(() -> serve(socket), "TuxedoDomain-session");
				session.setDaemon(true);
				session.start();
			} catch (IOException e) {
				// listener closed
			}
		}
	}

	private void serve(Socket socket) {
		sessions.add(socket);
		try (Socket s = socket) {
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			String[] signOn = (String[]) in.readObject();
			System.out.println("TuxedoDomain: session opened for user " + signOn[0] + ", client " + signOn[1]
					+ ", group " + signOn[2]);
			while (!listener.isClosed()) {
				Object[] request = (Object[]) in.readObject();
				Object[] answer = call((String) request[0], (TypedBuffer) request[1]);
				if (!(Boolean) request[2]) {
					out.writeObject(answer);
					out.flush();
					out.reset();
				}
			}
		} catch (IOException | ClassNotFoundException e) {
			// the client ended the session, or the domain closed
		} finally {
			sessions.remove(socket);
		}
	}

	private Object[] call(String name, TypedBuffer request) {
		TuxedoService service = services.get(name);
		if (service == null) {
			return new Object[] { TPException.TPENOENT, null, "No service " + name + " is advertised" };
		}
		try {
			return new Object[] { 0, service.call(request), null };
		} catch (TPReplyException e) {
			return new Object[] { TPException.TPESVCFAIL, e.getExceptionReply(), e.getMessage() };
		} catch (Exception e) {
			return new Object[] { TPException.TPESVCERR, null, "Service " + name + " failed: " + e };
		}
	}
}
