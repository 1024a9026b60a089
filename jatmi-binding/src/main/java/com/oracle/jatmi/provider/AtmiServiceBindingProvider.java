/*
 * Connects an SCA component service to the in-process ATMI server. On start it registers a
 * listener under the binding URI, and that listener forwards requests into the head invoker of the
 * wire's first invocation chain. On stop it removes the entry again. Stop reads the URI afresh, so
 * it only unregisters what start registered if the binding URI is unchanged.
 */
package com.oracle.jatmi.provider;

import com.oracle.jatmi.AtmiBinding;
import com.oracle.jatmi.server.AtmiServer;
import com.oracle.jatmi.server.AtmiServiceListener;

import org.apache.tuscany.sca.interfacedef.InterfaceContract;
import org.apache.tuscany.sca.invocation.InvocationChain;
import org.apache.tuscany.sca.invocation.MessageFactory;
import org.apache.tuscany.sca.provider.ServiceBindingProvider;
import org.apache.tuscany.sca.runtime.RuntimeComponent;
import org.apache.tuscany.sca.runtime.RuntimeComponentService;
import org.apache.tuscany.sca.runtime.RuntimeWire;

class AtmiServiceBindingProvider implements ServiceBindingProvider {

    private RuntimeComponent component;
    private RuntimeComponentService service;
    private AtmiBinding binding;
    private MessageFactory messageFactory;

    AtmiServiceBindingProvider(RuntimeComponent component, RuntimeComponentService service,
            AtmiBinding binding, MessageFactory messageFactory) {
        super();
        this.component = component;
        this.service = service;
        this.binding = binding;
        this.messageFactory = messageFactory;
    }

    public InterfaceContract getBindingInterfaceContract() {
        return service.getInterfaceContract();
    }

    public boolean supportsOneWayInvocation() {
        return false;
    }

    public void start() {
        RuntimeWire wire = service.getRuntimeWire(binding);
        // Only chain 0 is wired to the listener, and the other chains of the wire are not
        // registered; an empty chain list makes get(0) throw.
        InvocationChain chain = wire.getInvocationChains().get(0);

        String uri = binding.getURI();
        // AtmiServer stores listeners in a map keyed by URI, so this replaces any listener already
        // registered under the same URI.
        AtmiServer.getServer().register(uri, new AtmiServiceListener(chain.getHeadInvoker(), messageFactory));
    }

    public void stop() {
        String uri = binding.getURI();
        // Removing the last URI triggers AtmiServer.stop().
        AtmiServer.getServer().unregister(uri);
    }

}
