/*
 * Tests of AtmiBindingProcessor. One test deploys a composite whose reference binding sets every
 * element, then checks the getters, the log entry for an ignored element and the XML that write
 * produces. The other tests parse standalone <binding.atmi> fragments: one checks input with no
 * whitespace between children, one checks that a bad requires value and a bad address are refused.
 * The composite is written at run time through Composites.deploy. The log is read from jatmi0.log
 * in the directory named by the com.oracle.jatmi.APPDIR system property.
 */
package com.oracle.jatmi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.tuscany.sca.contribution.DefaultModelFactoryExtensionPoint;
import org.apache.tuscany.sca.contribution.service.ContributionReadException;
import org.apache.tuscany.sca.host.embedded.SCADomain;
import org.apache.tuscany.sca.host.embedded.impl.DefaultSCADomain;
import org.apache.tuscany.sca.policy.PolicySetAttachPoint;
import org.junit.Test;

import com.oracle.jatmi.AtmiBinding;
import com.oracle.jatmi.Composites;

public class AtmiBindingProcessorTest {

	private static AtmiBinding read(String xml) throws Exception {
		XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml));
		// A new reader starts before the document, so nextTag moves it onto the <binding.atmi>
		// start element before read is called.
		reader.nextTag();
		return new AtmiBindingProcessor(new DefaultModelFactoryExtensionPoint()).read(reader);
	}

	@Test
	public void compositeReferenceBindingHoldsEveryElement() throws Exception {
		// BankClient only declares the BANK reference. The component is deployed so that Tuscany
		// builds the binding model from the composite; no calls are made.
		SCADomain domain = Composites.deploy("bank",
				"<component name=\"Client\">\n"
				+ "  <implementation.java class=\"com.oracle.jatmi.impl.BankClient\"/>\n"
				+ "  <reference name=\"BANK\">\n"
				+ "    <binding.atmi xmlns=\"binding-atmi.xsd\" requires=\"legacy\">\n"
				+ "      <fieldTables>app.Fields</fieldTables>\n"
				+ "      <fieldTables32>app.Fields32</fieldTables32>\n"
				+ "      <viewFiles>app.View</viewFiles>\n"
				+ "      <viewFiles32>app.View32</viewFiles32>\n"
				+ "      <serviceType>RequestResponse</serviceType>\n"
				+ "      <serviceType target=\"notify\">oneway</serviceType>\n"
				+ "      <inputBufferType>STRING</inputBufferType>\n"
				+ "      <inputBufferType target=\"deposit\">FML32</inputBufferType>\n"
				+ "      <outputBufferType>MBSTRING</outputBufferType>\n"
				+ "      <outputBufferType target=\"deposit\">VIEW32/Receipt</outputBufferType>\n"
				+ "      <errorBufferType>CARRAY</errorBufferType>\n"
				+ "      <errorBufferType target=\"deposit\">XML</errorBufferType>\n"
				+ "      <map target=\"deposit\">DEPOSIT</map>\n"
				+ "      <workStationParameters>\n"
				+ "        <networkAddress>//127.0.0.1:9001,//localhost:9002</networkAddress>\n"
				+ "      </workStationParameters>\n"
				+ "      <authentication>\n"
				+ "        <userName>scott</userName>\n"
				+ "        <clientName>teller</clientName>\n"
				+ "        <groupName>bank</groupName>\n"
				+ "        <passwordIdentifier>appPassword</passwordIdentifier>\n"
				+ "        <userPasswordIdentifier>scottPassword</userPasswordIdentifier>\n"
				+ "      </authentication>\n"
				+ "      <transaction timeout=\"30\"/>\n"
				+ "      <remoteAccess>WorkStation</remoteAccess>\n"
				+ "      <tuxconfig>/apps/bank/tuxconfig</tuxconfig>\n"
				+ "    </binding.atmi>\n"
				+ "  </reference>\n"
				+ "</component>");
		// Takes the first binding of the component's first reference, which needs the
		// DefaultSCADomain cast. The domain is closed at once because only the model's values are
		// checked afterwards.
		AtmiBinding b = (AtmiBinding) ((DefaultSCADomain) domain).getComponent("Client")
				.getReferences().get(0).getBindings().get(0);
		domain.close();

		assertEquals(Arrays.asList("app.Fields", "app.Fields32", "app.View", "app.View32"),
				Arrays.asList(b.getFieldTables(), b.getFieldTables32(), b.getViewFiles(), b.getViewFiles32()));
		assertEquals("RequestResponse", b.getServiceType());
		assertEquals("oneway", b.getServiceType("notify"));
		assertEquals(Arrays.asList("STRING", "MBSTRING", "CARRAY"),
				Arrays.asList(b.getInputBufferType(), b.getOutputBufferType(), b.getErrorBufferType()));
		assertEquals(Arrays.asList("FML32", "VIEW32/Receipt", "XML"),
				Arrays.asList(b.getInputBufferType("deposit"), b.getOutputBufferType("deposit"), b.getErrorBufferType("deposit")));
		assertTrue(b.isMap());
		assertEquals("DEPOSIT", b.getServiceName("deposit"));
		assertTrue(b.isLegacy());
		// The requires attribute also shows up as a required intent named legacy in the binding's
		// namespace, reached through PolicySetAttachPoint.
		assertEquals(new QName("binding-atmi.xsd", "legacy"),
				((PolicySetAttachPoint) b).getRequiredIntents().get(0).getName());
		assertEquals(Arrays.asList("scott", "teller", "bank", "appPassword", "scottPassword"),
				Arrays.asList(b.getUserName(), b.getClientName(), b.getGroupName(),
						b.getPasswordIdentifier(), b.getUserPasswordIdentifier()));
		assertEquals(2, b.getWSLAddresses().size());
		// Each getWSLAddress call moves to the next entry, so two calls return the two addresses
		// in the order they were written.
		assertEquals("//127.0.0.1:9001", b.getWSLAddress().toString());
		assertEquals("//localhost:9002", b.getWSLAddress().toString());

		// tuxconfig is not an element the processor knows. Reading carries on, and the log records
		// JBE_0020 for it instead of failing.
		String log = new String(Files.readAllBytes(Paths.get(System.getProperty("com.oracle.jatmi.APPDIR"), "jatmi0.log")));
		assertTrue(log, log.contains("JBE_0020:Unknown element tuxconfig in binding.atmi is ignored."));

		StringWriter out = new StringWriter();
		XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
		// Repairing mode lets the writer declare binding-atmi.xsd itself, possibly under a
		// generated prefix, which the checks below allow for.
		outputFactory.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, true); // as Tuscany writes
		XMLStreamWriter writer = outputFactory.createXMLStreamWriter(out);
		new AtmiBindingProcessor(new DefaultModelFactoryExtensionPoint()).write(b, writer);
		writer.flush();
		// Prefixes are removed from element names only. Attribute values such as requires keep
		// theirs, and the optional (\w+:)? group in the next pattern matches them.
		String written = out.toString().replaceAll("<(/?)\\w+:", "<$1"); // element prefixes aside
		// name="BANK" is written although the source element had no name attribute; it equals the
		// name of the enclosing reference.
		assertTrue(written, written.matches("<binding.atmi xmlns(:\\w+)?=\"binding-atmi.xsd\" requires=\"(\\w+:)?legacy\" name=\"BANK\">.*</binding.atmi>"));
		// Only a sample of the children is checked, each as an exact substring, so their order in
		// the output is not tested.
		for (String child : new String[] { "<fieldTables32>app.Fields32</fieldTables32>", "<viewFiles>app.View</viewFiles>",
				"<serviceType target=\"notify\">oneway</serviceType>", "<inputBufferType>STRING</inputBufferType>",
				"<outputBufferType target=\"deposit\">VIEW32/Receipt</outputBufferType>", "<map target=\"deposit\">DEPOSIT</map>",
				"<workStationParameters><networkAddress>//127.0.0.1:9001,//localhost:9002</networkAddress></workStationParameters>",
				"<clientName>teller</clientName>", "<userPasswordIdentifier>scottPassword</userPasswordIdentifier>" }) {
			assertTrue(written, written.contains(child));
		}
	}

	@Test
	public void readsChildrenWrittenWithoutWhitespace() throws Exception {
		// The children sit right next to each other with no text between them, so reading must not
		// depend on whitespace nodes.
		AtmiBinding b = read("<binding.atmi xmlns=\"binding-atmi.xsd\"><workStationParameters>"
				+ "<networkAddress>//127.0.0.1:9001</networkAddress></workStationParameters><authentication>"
				+ "<userName>scott</userName></authentication><map target=\"deposit\">DEPOSIT</map></binding.atmi>");
		assertEquals("//127.0.0.1:9001", b.getWSLAddress().toString());
		assertEquals("scott", b.getUserName());
		assertEquals("DEPOSIT", b.getServiceName("deposit"));
	}

	@Test
	public void refusesUnknownRequiresAndMalformedNetworkAddress() throws Exception {
		try {
			// A requires value other than legacy is refused while reading, with a
			// ContributionReadException whose message names the value.
			read("<binding.atmi xmlns=\"binding-atmi.xsd\" requires=\"other\"/>");
			fail("requires=other must be refused");
		} catch (ContributionReadException e) {
			assertTrue(e.getMessage().contains("unknown value other"));
		}
		try {
			// An address without the leading // fails as an XMLStreamException, not as a
			// ContributionReadException.
			read("<binding.atmi xmlns=\"binding-atmi.xsd\">\n  <workStationParameters>\n"
					+ "    <networkAddress>127.0.0.1:9001</networkAddress>\n  </workStationParameters>\n</binding.atmi>");
			fail("a malformed networkAddress must be refused");
		} catch (XMLStreamException e) {
			// JBE_0021
		}
	}
}
