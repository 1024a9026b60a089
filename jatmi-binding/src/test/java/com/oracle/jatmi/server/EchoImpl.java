/*
 * Prefixes its input with "echo " and refuses empty text with IllegalArgumentException.
 */
package com.oracle.jatmi.server;

import org.osoa.sca.annotations.Service;

@Service(Echo.class)
public class EchoImpl implements Echo {
	public String echo(String text) {
		if (text.isEmpty()) {
			throw new IllegalArgumentException("nothing to echo");
		}
		return "echo " + text;
	}
}
