/*
 * StAX processor for the <AtmiBindingPolicy> element of a policy set. A concrete subclass fixes
 * the model type, and read creates the model through its no-argument constructor. For an
 * AtmiBindingEncryptionPolicy, read copies the encryptionStrategyClassName attribute, resolve
 * loads that class as an EncryptionStrategy, and write emits the attribute again. Any other model
 * is read and written as an empty element. resolve marks the policy resolved only once loading has
 * succeeded.
 */
package com.oracle.jatmi.provider.policy;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.tuscany.sca.contribution.processor.StAXArtifactProcessor;
import org.apache.tuscany.sca.contribution.resolver.ModelResolver;
import org.apache.tuscany.sca.contribution.service.ContributionReadException;
import org.apache.tuscany.sca.contribution.service.ContributionResolveException;
import org.apache.tuscany.sca.contribution.service.ContributionWriteException;

/**
 * Reads, resolves and writes the <AtmiBindingPolicy> element of a policy set
 * into the policy model that a subclass names with getModelType().
 */
public abstract class AtmiBindingPolicyProcessor<T extends AtmiBindingPolicy> implements StAXArtifactProcessor<T> {

	private static final QName ATMI_BINDING_POLICY = new QName("binding-atmi.xsd", "AtmiBindingPolicy");
	private static final String STRATEGY_CLASS_NAME = "encryptionStrategyClassName";

	public AtmiBindingPolicyProcessor() {
	}

	public QName getArtifactType() {
		return ATMI_BINDING_POLICY;
	}

	public T read(XMLStreamReader reader) throws ContributionReadException, XMLStreamException {
		T policy;
		try {
			// A reflection failure here, such as a model class with no public no-argument
			// constructor, becomes a ContributionReadException.
			policy = getModelType().newInstance();
		} catch (Exception e) {
			throw new ContributionReadException(e);
		}
		if (policy instanceof AtmiBindingEncryptionPolicy) {
			((AtmiBindingEncryptionPolicy) policy).setEncryptionStrategyClassName(reader.getAttributeValue(null, STRATEGY_CLASS_NAME));
		}
		return policy;
	}

	public void resolve(T policy, ModelResolver resolver) throws ContributionResolveException {
		if (policy instanceof AtmiBindingEncryptionPolicy) {
			AtmiBindingEncryptionPolicy encryption = (AtmiBindingEncryptionPolicy) policy;
			try {
				// The class is loaded through the thread context class loader and initialized. A
				// missing attribute, an unknown class or a class that is not an EncryptionStrategy
				// makes forName or asSubclass throw, which becomes a ContributionResolveException.
				encryption.setStrategyClass(Class.forName(encryption.getEncryptionStrategyClassName(), true,
						Thread.currentThread().getContextClassLoader()).asSubclass(EncryptionStrategy.class));
			} catch (Exception e) {
				throw new ContributionResolveException(e);
			}
		}
		policy.setUnresolved(false);
	}

	public void write(T policy, XMLStreamWriter writer) throws ContributionWriteException, XMLStreamException {
		writer.writeStartElement(ATMI_BINDING_POLICY.getNamespaceURI(), ATMI_BINDING_POLICY.getLocalPart());
		if (policy instanceof AtmiBindingEncryptionPolicy) {
			writer.writeAttribute(STRATEGY_CLASS_NAME, ((AtmiBindingEncryptionPolicy) policy).getEncryptionStrategyClassName());
		}
		writer.writeEndElement();
	}
}
