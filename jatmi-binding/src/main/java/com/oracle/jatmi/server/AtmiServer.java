/*
 * In-process registry mapping service URIs to listeners; sendReceive finds the listener by exact
 * URI and passes it the input string.
 */
package com.oracle.jatmi.server;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class AtmiServer {

	public static AtmiServer server;

	private Map<String, AtmiServiceListener> services = new HashMap<String, AtmiServiceListener>();

	public static void start() {
		// nothing to start
	}

	public static void stop() {
		// nothing to stop
	}

	public static AtmiServer getServer() {
		if (server == null) {
			server = new AtmiServer();
		}
		return server;
	}

	public void register(String uri, AtmiServiceListener service) {
		// start runs when the first service arrives and stop when the last one leaves; both
		// methods have empty bodies.
		if (services.isEmpty()) {
			start();
		}
		services.put(uri, service);
	}

	public void unregister(String uri) {
		services.remove(uri);
		if (services.isEmpty()) {
			stop();
		}
	}

	public String sendReceive(String uri, String input) throws InvocationTargetException {
		return services.get(uri).sendReceive(input);
	}

}
