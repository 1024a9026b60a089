/*
 * Checks that a policy set on an ATMI reference binding changes what the Tuxedo service receives,
 * while an unpoliced binding to the same service does not. A TuxedoDomain advertises TOUPPER,
 * which records each request and upper-cases it. Two Client references call that service: TOUPPER
 * carries the atmi:Encrypt policy set, and MAPPED maps its upper operation onto TOUPPER.
 */
package com.oracle.jatmi.provider.policy;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.tuscany.sca.host.embedded.SCADomain;
import org.junit.Test;

import com.oracle.jatmi.Composites;
import com.oracle.jatmi.provider.References;

import standin.tuxedo.TuxedoDomain;
import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TypedString;

public class EncryptionPolicyTest {

	@Test
	public void policySetEncryptsTheArgumentsOfReferenceCalls() throws Exception {
		// Requests as the service saw them, in call order, for the final comparison.
		List<String> received = new ArrayList<String>();
		try (TuxedoDomain tuxedo = new TuxedoDomain(0)) {
			tuxedo.advertise("TOUPPER", req -> {
				received.add(req.toString());
				return new Reply(new TypedString(req.toString().toUpperCase()), 0);
			});
			// Both bindings embed this same address, so both references reach the one listener on
			// the port the domain picked.
			String address = "      <workStationParameters>\n        <networkAddress>//127.0.0.1:" + tuxedo.getPort()
					+ "</networkAddress>\n      </workStationParameters>\n";
			SCADomain domain = Composites.deploy("encrypt",
					"<component name=\"Client\">\n"
					+ "  <implementation.java class=\"com.oracle.jatmi.provider.Client\"/>\n"
					+ "  <reference name=\"TOUPPER\">\n"
					+ "    <binding.atmi xmlns=\"binding-atmi.xsd\" xmlns:atmi=\"binding-atmi.xsd\"\n"
					+ "                  requires=\"legacy\" policySets=\"atmi:Encrypt\">\n" + address
					+ "    </binding.atmi>\n"
					+ "  </reference>\n"
					+ "  <reference name=\"MAPPED\">\n"
					+ "    <binding.atmi xmlns=\"binding-atmi.xsd\">\n"
					+ "      <map target=\"upper\">TOUPPER</map>\n" + address
					+ "    </binding.atmi>\n"
					+ "  </reference>\n"
					+ "</component>");
			try {
				References client = domain.getService(References.class, "Client");
				// The service received "olleh" and upper-cased it, so OLLEH arriving back shows
				// the reply was not altered on its way in.
				assertEquals("OLLEH", client.upper("TOUPPER").upper("hello"));
				assertEquals("HELLO", client.upper("MAPPED").upper("hello"));
				// One entry per call: the first shows the policy changed the argument, the second
				// that the plain binding did not.
				assertEquals("[olleh, hello]", received.toString());
			} finally {
				// The SCA domain closes here, before try-with-resources closes the Tuxedo listener
				// it was connected to.
				domain.close();
			}
		}
	}
}
