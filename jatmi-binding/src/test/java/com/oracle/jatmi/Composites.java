package com.oracle.jatmi;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.tuscany.sca.host.embedded.SCADomain;

/**
 * Test helper: deploys a composite written at run time, so that it can name
 * the loopback port the Tuxedo domain stand-in got.
 */
public class Composites {

	/** Writes name.composite with the given components onto the test classpath and starts it. */
	public static SCADomain deploy(String name, String components) throws Exception {
		String composite = "<composite xmlns=\"http://www.osoa.org/xmlns/sca/1.0\"\n"
				+ "           targetNamespace=\"http://jatmi.test\" name=\"" + name + "\">\n"
				+ components + "\n</composite>\n";
		// This requires the test classpath root to be a directory, because the composite file is
		// written there.
		File root = new File(Composites.class.getResource("/").toURI());
		// The file must exist before newInstance(), which finds the composite on the classpath. A
		// later deploy under the same name overwrites it.
		Files.write(new File(root, name + ".composite").toPath(), composite.getBytes("UTF-8"));
		return SCADomain.newInstance(name + ".composite");
	}

	/** A loopback port where nothing listens. */
	public static int freePort() throws IOException {
		// Port 0 lets the system pick a free port. The socket closes on return, so nothing listens
		// there, though another process could still take the port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
