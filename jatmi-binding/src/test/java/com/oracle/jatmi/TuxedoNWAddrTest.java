/*
 * Unit tests of the network address parser and of the binding's rotation over listener addresses;
 * no server is involved.
 */
package com.oracle.jatmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.oracle.jatmi.impl.AtmiBindingImpl;

public class TuxedoNWAddrTest {

	/**
	 * Passes only if the constructor throws. The AssertionError from fail is an Error, not an
	 * Exception, so this catch does not swallow it.
	 */
	private static void assertRefused(String address) {
		try {
			new TuxedoNWAddr(address);
			fail("refused: " + address);
		} catch (Exception e) {
			// expected
		}
	}

	@Test
	public void acceptsIPv4HostnameIPv6AndGroups() throws Exception {
		assertEquals(1, new TuxedoNWAddr("//127.0.0.1:8000").size());
		assertEquals("//tuxhost.example.com:8000", new TuxedoNWAddr("//tuxhost.example.com:8000").getNext().toString());
		assertEquals("//[FE80:0:0:0:0:0:0:1]:9000", new TuxedoNWAddr("//[FE80:0:0:0:0:0:0:1]:9000").getNext().toString());
		assertEquals(1, new TuxedoNWAddr("//[FE80::1]:9000").size());
		assertEquals(1, new TuxedoNWAddr("//[::FFFF:10.1.2.3]:9000").size());
		// A parenthesized group of hosts separated by | counts as one entry, so three hosts give a
		// size of 2.
		assertEquals(2, new TuxedoNWAddr("(//10.0.0.1:1|//10.0.0.2:2),//10.0.0.3:3").size());
	}

	@Test
	public void refusesMalformedAddresses() {
		assertRefused("//127.0.0.256:8000");   // octet out of range
		assertRefused("//127.0.0.1");          // no port
		assertRefused("127.0.0.1:8000");       // no leading //
		assertRefused("//[FE80:::1]:9000");    // :::
		assertRefused("//[FE80::1::2]:9000");  // :: twice
		assertRefused("//[FE80::1:9000");      // no ]
		assertRefused("(//10.0.0.1:1|//10.0.0.2:2"); // unclosed group
	}

	@Test
	public void wslAddressesInPriorityOrderLeastUsedInGroupWrapping() throws Exception {
		AtmiBindingImpl binding = new AtmiBindingImpl();
		binding.setNetworkAddress("//h1:1,(//h2:2|//h3:3),//h4:4");
		StringBuilder order = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			order.append(binding.getWSLAddress()).append(' ');
		}
		// Trace: h1 and h4 stand alone and come on every round. The group entry gives h2 on the
		// first round, h3 on the second and h2 again on the third, so seven calls run h1 h2 h4 h1
		// h3 h4 h1.
		assertEquals("//h1:1 //h2:2 //h4:4 //h1:1 //h3:3 //h4:4 //h1:1 ", order.toString());
	}
}
