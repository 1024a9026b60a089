/*
 * Checks the lifecycle of an ATMI service binding. Deploying a composite whose EchoA component
 * exposes Echo through binding.atmi registers it under /EchoA with the process-wide AtmiServer.
 * Calls then go through sendReceive, and closing the domain removes the registration.
 */
package com.oracle.jatmi.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;

import org.apache.tuscany.sca.host.embedded.SCADomain;
import org.junit.Test;

import com.oracle.jatmi.Composites;

public class AtmiServerTest {

	@Test
	public void serviceWithAtmiBindingIsRegisteredWhileTheDomainRuns() throws Exception {
		SCADomain domain = Composites.deploy("echo",
				"<component name=\"EchoA\">\n"
				+ "  <implementation.java class=\"com.oracle.jatmi.server.EchoImpl\"/>\n"
				+ "  <service name=\"Echo\">\n"
				+ "    <binding.atmi xmlns=\"binding-atmi.xsd\"/>\n"
				+ "  </service>\n"
				+ "</component>");
		AtmiServer server = AtmiServer.getServer();
		assertEquals("echo some text", server.sendReceive("/EchoA", "some text"));
		try {
			// Empty text makes EchoImpl throw, and sendReceive hands that exception back wrapped
			// in InvocationTargetException.
			server.sendReceive("/EchoA", "");
			fail("the component's exception must arrive");
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		}

		domain.close();
		try {
			// Once the domain is closed, no listener is found for /EchoA and sendReceive fails
			// with NullPointerException, which the test takes as the sign of unregistration.
			server.sendReceive("/EchoA", "some text");
			fail("the service must be unregistered");
		} catch (NullPointerException e) {
			// no listener under that URI any more
		}
	}
}
