/*
 * Tuscany's factory for the ATMI binding. getModelType ties it to AtmiBinding, and it builds the
 * matching provider for each reference or service that carries that binding. The MessageFactory is
 * looked up once from the registry's model factories when the object is built, and every service
 * provider it creates shares it. Reference providers get only the reference and the binding, so
 * the component argument is not passed on to them.
 */
package com.oracle.jatmi.provider;

import com.oracle.jatmi.AtmiBinding;

import org.apache.tuscany.sca.contribution.ModelFactoryExtensionPoint;
import org.apache.tuscany.sca.core.ExtensionPointRegistry;
import org.apache.tuscany.sca.invocation.MessageFactory;
import org.apache.tuscany.sca.provider.BindingProviderFactory;
import org.apache.tuscany.sca.provider.ReferenceBindingProvider;
import org.apache.tuscany.sca.provider.ServiceBindingProvider;
import org.apache.tuscany.sca.runtime.RuntimeComponent;
import org.apache.tuscany.sca.runtime.RuntimeComponentReference;
import org.apache.tuscany.sca.runtime.RuntimeComponentService;

/**
 * Creates the reference and service providers of the Tuxedo ATMI binding.
 */
public class AtmiBindingProviderFactory implements BindingProviderFactory<AtmiBinding> {

    private MessageFactory messageFactory;

    public AtmiBindingProviderFactory(ExtensionPointRegistry registry) {
        ModelFactoryExtensionPoint modelFactories = registry.getExtensionPoint(ModelFactoryExtensionPoint.class);
        messageFactory = modelFactories.getFactory(MessageFactory.class);
    }

    public ReferenceBindingProvider createReferenceBindingProvider(RuntimeComponent component,
            RuntimeComponentReference reference, AtmiBinding binding) {
        return new AtmiReferenceBindingProvider(reference, binding);
    }

    public ServiceBindingProvider createServiceBindingProvider(RuntimeComponent component,
            RuntimeComponentService service, AtmiBinding binding) {
        return new AtmiServiceBindingProvider(component, service, binding, messageFactory);
    }

    public Class<AtmiBinding> getModelType() {
        return AtmiBinding.class;
    }
}
