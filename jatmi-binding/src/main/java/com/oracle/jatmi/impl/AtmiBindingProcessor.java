/*
 * A StAX artifact processor that turns a binding.atmi XML element into an AtmiBinding, writes one
 * back as XML, and resolves its intents and policy sets against a ModelResolver. read creates the
 * binding through the factory and attaches a binding type and policies. It then reads the
 * attributes and walks events, dispatching each child element by local name until the binding.atmi
 * end tag. The workStationParameters and authentication children are handled by helper loops that
 * consume events up to their own end tags. write emits the same structure, with per-target values
 * carrying a target attribute, and leaves out unset values.
 */
package com.oracle.jatmi.impl;

import static javax.xml.stream.XMLStreamConstants.CHARACTERS;
import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import com.oracle.jatmi.AtmiBinding;
import com.oracle.jatmi.AtmiBindingFactory;
import com.oracle.jatmi.JatmiLogger;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.tuscany.sca.assembly.xml.PolicyAttachPointProcessor;
import org.apache.tuscany.sca.contribution.ModelFactoryExtensionPoint;
import org.apache.tuscany.sca.contribution.processor.StAXArtifactProcessor;
import org.apache.tuscany.sca.contribution.resolver.ModelResolver;
import org.apache.tuscany.sca.contribution.service.ContributionReadException;
import org.apache.tuscany.sca.contribution.service.ContributionResolveException;
import org.apache.tuscany.sca.contribution.service.ContributionWriteException;
import org.apache.tuscany.sca.policy.Intent;
import org.apache.tuscany.sca.policy.IntentAttachPointType;
import org.apache.tuscany.sca.policy.PolicyFactory;
import org.apache.tuscany.sca.policy.PolicySet;
import org.apache.tuscany.sca.policy.PolicySetAttachPoint;
import org.apache.tuscany.sca.policy.impl.IntentAttachPointTypeFactoryImpl;

public class AtmiBindingProcessor implements
		StAXArtifactProcessor<AtmiBinding> {

	/**
	 * read ends only on an end tag matching this full QName, namespace included.
	 */
	private QName BINDING_ATMI = new QName("binding-atmi.xsd", "binding.atmi");

	private final AtmiBindingFactory factory;
	private PolicyAttachPointProcessor policyProcessor;

	public AtmiBindingProcessor(ModelFactoryExtensionPoint modelFactories) {
		// read later casts the created binding to PolicySetAttachPoint, which AtmiBindingImpl
		// implements.
		this.factory = modelFactories.getFactory(AtmiBindingFactory.class);
		PolicyFactory policyFactory = modelFactories.getFactory(PolicyFactory.class);
		this.policyProcessor = new PolicyAttachPointProcessor(policyFactory);
	}

	public QName getArtifactType() {
		return BINDING_ATMI;
	}

	public Class<AtmiBinding> getModelType() {
		return AtmiBinding.class;
	}

	public AtmiBinding read(XMLStreamReader reader)
			throws ContributionReadException, XMLStreamException {

		// Read an JATMIBinding element
		AtmiBinding atmiBinding = factory.createAtmiBinding();

		IntentAttachPointType bindingType = new IntentAttachPointTypeFactoryImpl()
				.createBindingType();
		bindingType.setName(this.getArtifactType());
		bindingType.setUnresolved(false);
		((PolicySetAttachPoint) atmiBinding).setType(bindingType);

		// Runs while the reader is still on the start tag, so the attribute reads that follow see
		// the same element.
		policyProcessor.readPolicies(atmiBinding, reader);

		// Read a name attribute
		String name = reader.getAttributeValue(null, "name");
		if (name != null) {
			atmiBinding.setName(name);
		}

		// Read an uri attribute
		String uri = reader.getAttributeValue(null, "uri");
		// An empty uri is ignored, while an empty name is still stored.
		if (uri != null  && uri.length() > 0) {
			atmiBinding.setURI(uri);
		}

		// Read an requires attribute
		String requires = reader.getAttributeValue(null, "requires");

		// Only the value legacy, in any letter case, is accepted. For example "Legacy" turns
		// legacy mode on, while any other non-empty value logs a fatal message and fails the whole
		// read.
		if (requires != null  && requires.length() > 0) {
			if (requires.equalsIgnoreCase("legacy")) {
				atmiBinding.setLegacy(true);
			}
			else
			{				
				JatmiLogger.logFatal("AtmiBindingProcessor", "read", "JBE_0019", new Object[] { requires });
				throw new ContributionReadException("JATMI Binding - syntax error in @requires keyword, unknown value " + requires + ".");
			}
		}

		// process any child elements
		boolean endFound = false;
		// Each getElementText below leaves the reader on that child's end tag; those end tags do
		// not match BINDING_ATMI, so the loop continues. The children of unrecognised elements are
		// not skipped and show up here as start tags of their own.
		while (!endFound) {
			int event = reader.next();
			switch (event) {
			case START_ELEMENT:

				String elementName = reader.getName().getLocalPart();

				if ("fieldTables".equals(elementName)) {
					String elementText = reader.getElementText();
					atmiBinding.setFieldTables(elementText);
				} 
				else if ("fieldTables32".equals(elementName)) {
						String elementText = reader.getElementText();
						atmiBinding.setFieldTables32(elementText);
				} 
				else if ("viewFiles".equals(elementName)) {
					String elementText = reader.getElementText();
					atmiBinding.setViewFiles(elementText);
				} 
				else if ("viewFiles32".equals(elementName)) {
					String elementText = reader.getElementText();
					atmiBinding.setViewFiles32(elementText);
				}
				else if ("serviceType".equals(elementName)) {
					// The attribute must be read before getElementText, which moves the reader off
					// the start tag.
					String elementAttr = reader.getAttributeValue(null, "target");
					String elementText = reader.getElementText();
					// A missing attribute uses the one-argument setter. An empty target="" goes
					// through the two-argument setter, which stores it in the single field unless
					// a map element came earlier.
					if (elementAttr == null) {
						atmiBinding.setServiceType(elementText);
					}else{
						atmiBinding.setServiceType(elementText, elementAttr);
					}
				}

				else if ("workStationParameters".equals(elementName)) {
					parseWorkStationParameters(reader, atmiBinding);
				}

				else if ("authentication".equals(elementName)) {
					parseAuthentication(reader, atmiBinding);
				}

				// BEGIN JATMI PARMS
				else if ("inputBufferType".equals(elementName)) {
					String elementAttr = reader.getAttributeValue(null, "target");
					String elementText = reader.getElementText();

					if (elementAttr == null) {
						atmiBinding.setInputBufferType(elementText);
					}else{
						atmiBinding.setInputBufferType(elementText, elementAttr);
					}
				}
				else if ("outputBufferType".equals(elementName)) {
					String elementAttr = reader.getAttributeValue(null, "target");
					String elementText = reader.getElementText();
					
					if (elementAttr == null) {
						atmiBinding.setOutputBufferType(elementText);
					}else{
						atmiBinding.setOutputBufferType(elementText, elementAttr);
					}
				}
				else if ("errorBufferType".equals(elementName)) {
					String elementAttr = reader.getAttributeValue(null, "target");
					String elementText = reader.getElementText();

					if (elementAttr == null) {
						atmiBinding.setErrorBufferType(elementText);
					}else{
						atmiBinding.setErrorBufferType(elementText, elementAttr);
					}
				}
				// Transaction
				//   @timeout="Integer", only checked to be a valid integer
				else if ("transaction".equals(elementName)) {
					// A missing or non-numeric timeout makes parseInt throw NumberFormatException,
					// which escapes read. A valid value is discarded.
					String elementText = reader.getAttributeValue(null, "timeout");
					Integer.parseInt(elementText);
				}
				else if ("map".equals(elementName)) {
					// The element text is the service name. Because setMap turns on map mode, the
					// order of map elements relative to targeted type elements changes where those
					// later values are stored.
					String elementAttr = reader.getAttributeValue(null, "target");
					String elementText = reader.getElementText();
					atmiBinding.setMap(elementText, elementAttr);
				}
				else if ("remoteAccess".equalsIgnoreCase(elementName)) {
					String elementText = reader.getElementText();
					// Any value other than WorkStation, compared case-insensitively, is logged and
					// otherwise ignored.
					if(!"WorkStation".equalsIgnoreCase(elementText)) {
						JatmiLogger.logInfo("AtmiBindingProcessor", "read", "JBE_0041",new Object[] {elementText, elementName});
					}
				}
				else {

					// Unknown elements are logged at info level and are not fatal.
					JatmiLogger.logInfo("AtmiBindingProcessor", "read", "JBE_0020", new Object[] {elementName});
				}
				break;

			case END_ELEMENT:
				if (reader.getName().equals(BINDING_ATMI)) {
					endFound = true;
				}
				break;
			}
		}

		return atmiBinding;
	}

	/**
	 * Consumes events up to the workStationParameters end tag. Only networkAddress is recognised,
	 * and if it repeats, the last one wins. A parse failure is logged and rethrown as an
	 * XMLStreamException.
	 */
	protected void parseWorkStationParameters(XMLStreamReader reader,
			AtmiBinding atmiBinding) throws XMLStreamException {
		boolean endFound = false;
		while (!endFound) {
			int event = reader.next();
			switch (event) {
			case START_ELEMENT:

				String elementName = reader.getName().getLocalPart();

				if ("networkAddress".equals(elementName)) {
					String text = reader.getElementText();
					try {
						atmiBinding.setNetworkAddress(text);
					} catch (Exception e) {

						JatmiLogger.logException("AtmiBindingProcesor", "parseWorkStationParameters", "JBE_0021", e);
						throw new XMLStreamException(e);
					}
				}

				break;
			case END_ELEMENT:
				// Matches on local name only, unlike read. The fall-through into the empty
				// CHARACTERS case has no effect.
				if (reader.getName().getLocalPart().equals("workStationParameters")) {
					endFound = true;
				}
			case CHARACTERS:
			}
		}
	}

	/**
	 * Consumes events up to the authentication end tag. Unrecognised children are ignored
	 * silently, and a repeated element overwrites the earlier value.
	 */
	protected void parseAuthentication(XMLStreamReader reader,
			AtmiBinding atmiBinding) throws XMLStreamException {

		boolean endFound = false;
		while (!endFound) {
			int event = reader.next();
			switch (event) {
			case START_ELEMENT:

				String elementName = reader.getName().getLocalPart();

				if ("userName".equals(elementName)) {
					String text = reader.getElementText();
					atmiBinding.setUserName(text);
				}

				else if ("clientName".equals(elementName)) {
					String text = reader.getElementText();
					atmiBinding.setClientName(text);
				}

				else if ("groupName".equals(elementName)) {
					String text = reader.getElementText();
					atmiBinding.setGroupName(text);
				}

				else if ("passwordIdentifier".equals(elementName)) {

					String text = reader.getElementText();
					atmiBinding.setPasswordIdentifier(text);
				}
				else if ("userPasswordIdentifier".equals(elementName)) {
					String text = reader.getElementText();
					atmiBinding.setUserPasswordIdentifier(text);
				}

				break;
			case END_ELEMENT:
				if (reader.getName().getLocalPart().equals("authentication")) {
					endFound = true;
				}
			case CHARACTERS:
			}
		}
	}

	/**
	 * Emits attributes first, then the untargeted values, then the values for each target from
	 * getTargets in sorted order, then the map entries in setMap order. The workStationParameters
	 * and authentication wrappers are always written, even when empty.
	 */
	public void write(AtmiBinding atmiBinding, XMLStreamWriter writer)
			throws ContributionWriteException, XMLStreamException {

		// Write an JATMIBinding
		writer.writeStartElement(BINDING_ATMI.getNamespaceURI(), BINDING_ATMI
				.getLocalPart());
		policyProcessor.writePolicyPrefixes(atmiBinding, writer);
		policyProcessor.writePolicyAttributes(atmiBinding, writer);

		if (atmiBinding.getName() != null) {
			writer.writeAttribute("name", atmiBinding.getName());
		}

		if (atmiBinding.getURI() != null) {
			writer.writeAttribute("uri", atmiBinding.getURI());
		}

		writeElement(writer, "fieldTables", null, atmiBinding.getFieldTables());
		writeElement(writer, "fieldTables32", null, atmiBinding.getFieldTables32());
		writeElement(writer, "viewFiles", null, atmiBinding.getViewFiles());
		writeElement(writer, "viewFiles32", null, atmiBinding.getViewFiles32());
		writeElement(writer, "serviceType", null, atmiBinding.getServiceType());
		writeElement(writer, "inputBufferType", null, atmiBinding.getInputBufferType());
		writeElement(writer, "outputBufferType", null, atmiBinding.getOutputBufferType());
		writeElement(writer, "errorBufferType", null, atmiBinding.getErrorBufferType());
		// For each target, any of the four types with no entry is skipped by writeElement.
		for (String target : atmiBinding.getTargets()) {
			writeElement(writer, "serviceType", target, atmiBinding.getServiceType(target));
			writeElement(writer, "inputBufferType", target, atmiBinding.getInputBufferType(target));
			writeElement(writer, "outputBufferType", target, atmiBinding.getOutputBufferType(target));
			writeElement(writer, "errorBufferType", target, atmiBinding.getErrorBufferType(target));
		}
		for (String target : atmiBinding.getTargetList()) {
			writeElement(writer, "map", target, atmiBinding.getServiceName(target));
		}

		writer.writeStartElement(BINDING_ATMI.getNamespaceURI(), "workStationParameters");
		writeElement(writer, "networkAddress", null, atmiBinding.getNetworkAddress());
		writer.writeEndElement();

		writer.writeStartElement(BINDING_ATMI.getNamespaceURI(), "authentication");
		writeElement(writer, "userName", null, atmiBinding.getUserName());
		writeElement(writer, "clientName", null, atmiBinding.getClientName());
		writeElement(writer, "groupName", null, atmiBinding.getGroupName());
		writeElement(writer, "passwordIdentifier", null, atmiBinding.getPasswordIdentifier());
		writeElement(writer, "userPasswordIdentifier", null, atmiBinding.getUserPasswordIdentifier());
		writer.writeEndElement();

		writer.writeEndElement();
	}

	/** Writes a child element holding text, with its target method if any; nothing when the text is unset. */
	private void writeElement(XMLStreamWriter writer, String name, String target, String text)
			throws XMLStreamException {
		// Only null is treated as unset; an empty string still produces an empty element.
		if (text != null) {
			writer.writeStartElement(BINDING_ATMI.getNamespaceURI(), name);
			if (target != null) {
				writer.writeAttribute("target", target);
			}
			writer.writeCharacters(text);
			writer.writeEndElement();
		}
	}

	/**
	 * Replaces each required intent and policy set with the instance the resolver returns, keeping
	 * the original order. The binding's lists are cleared and refilled in place, so the binding
	 * must return its live, mutable lists.
	 */
	@SuppressWarnings("unchecked")
	public void resolve(AtmiBinding atmiBinding, ModelResolver resolver)
			throws ContributionResolveException {
		// Resolve policy model
		PolicySetAttachPoint policySetAttachPoint = (PolicySetAttachPoint) atmiBinding;
		List<Intent> requiredIntents = new ArrayList<Intent>();
		Intent resolvedIntent = null;
		AtmiBindingIntent myIntent = null;
		for (Intent intent : policySetAttachPoint.getRequiredIntents()) {
			resolvedIntent = resolver.resolveModel(Intent.class, intent);
			// assume that the resolvedIntent was found in the resolver.
			resolvedIntent.setUnresolved(false);
			myIntent = new AtmiBindingIntent();
			myIntent.setName(resolvedIntent.getName());
			myIntent.setDescription(resolvedIntent.getDescription());
			myIntent.setUnresolved(false);
			requiredIntents.add(resolvedIntent);
		}

		policySetAttachPoint.getRequiredIntents().clear();
		policySetAttachPoint.getRequiredIntents().addAll(requiredIntents);

		List<PolicySet> resolvedPolicySets = new ArrayList<PolicySet>();
		PolicySet resolvedPolicySet = null;
		for (PolicySet policySet : policySetAttachPoint.getPolicySets()) {
			resolvedPolicySet = resolver.resolveModel(PolicySet.class,
					policySet);
			resolvedPolicySets.add(resolvedPolicySet);
		}
		policySetAttachPoint.getPolicySets().clear();
		policySetAttachPoint.getPolicySets().addAll(resolvedPolicySets);

	}

    /**
     * Case-insensitive match against requestresponse and oneway; a null type throws
     * NullPointerException.
     */
    private boolean isValidServiceType(String type) {
		if (!type.equalsIgnoreCase("requestresponse") && !type.equalsIgnoreCase("oneway")) {
			return false;
		}
		return true;
	}

    /**
     * Accepts eleven buffer type names, compared case-insensitively; a null type throws
     * NullPointerException.
     */
    private boolean isValidBufferType(String type) {
		if (!type.equalsIgnoreCase("CARRAY") &&
			!type.equalsIgnoreCase("XOCTET") &&
			!type.equalsIgnoreCase("XML") &&
			!type.equalsIgnoreCase("STRING") &&
			!type.equalsIgnoreCase("MBSTRING") &&
            !type.equalsIgnoreCase("VIEW") &&
            !type.equalsIgnoreCase("VIEW32") &&
            !type.equalsIgnoreCase("X_C_TYPE") &&
            !type.equalsIgnoreCase("X_COMMON") &&
            !type.equalsIgnoreCase("FML") &&
            !type.equalsIgnoreCase("FML32")) {
			return false;
		}
		return true;
	}
}
