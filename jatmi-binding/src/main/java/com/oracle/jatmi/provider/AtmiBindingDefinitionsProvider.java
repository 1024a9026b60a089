/*
 * Reads the definitions.xml resource that ships next to this class into an SCADefinitions model.
 * It uses the SCADefinitions artifact processor, which is looked up once in the registry when the
 * object is built. Any failure becomes an SCADefinitionsProviderException, including a missing
 * resource, where getResource gives null and toURI then fails.
 */
package com.oracle.jatmi.provider;

import java.net.URL;

import org.apache.tuscany.sca.contribution.processor.URLArtifactProcessor;
import org.apache.tuscany.sca.contribution.processor.URLArtifactProcessorExtensionPoint;
import org.apache.tuscany.sca.core.ExtensionPointRegistry;
import org.apache.tuscany.sca.definitions.SCADefinitions;
import org.apache.tuscany.sca.provider.SCADefinitionsProvider;
import org.apache.tuscany.sca.provider.SCADefinitionsProviderException;

/**
 * Gives the SCA domain the binding's own definitions.xml: the binding type
 * binding.atmi and the intent legacy that it provides.
 */
public class AtmiBindingDefinitionsProvider implements SCADefinitionsProvider {

    private URLArtifactProcessor<SCADefinitions> processor;

    public AtmiBindingDefinitionsProvider(ExtensionPointRegistry registry) {
        URLArtifactProcessorExtensionPoint processors = registry.getExtensionPoint(URLArtifactProcessorExtensionPoint.class);
        processor = processors.getProcessor(SCADefinitions.class);
    }

    public SCADefinitions getSCADefinition() throws SCADefinitionsProviderException {
        try {
            // A relative name, so it resolves in this class's own package.
            URL url = getClass().getResource("definitions.xml");
            // The first argument is null, and the resource URL serves as both the artifact URI and
            // its location.
            return processor.read(null, url.toURI(), url);
        } catch (Exception e) {
            throw new SCADefinitionsProviderException(e);
        }
    }
}
