package com.oracle.jatmi.provider;

import com.oracle.jatmi.AtmiBinding;
import com.oracle.jatmi.JatmiLogger;
import com.oracle.jatmi.TuxHostAddress;
import com.oracle.jatmi.TuxedoNWAddr;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.tuscany.sca.interfacedef.InterfaceContract;
import org.apache.tuscany.sca.interfacedef.Operation;
import org.apache.tuscany.sca.invocation.Invoker;
import org.apache.tuscany.sca.provider.ReferenceBindingProvider;
import org.apache.tuscany.sca.runtime.RuntimeComponentReference;

import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.tsession;

/**
 * Calls Tuxedo services for an SCA reference, over a pool of workstation
 * client sessions to the binding's workstation listeners.
 */
public class AtmiReferenceBindingProvider implements ReferenceBindingProvider {

    // a released session idle for more than this many timer ticks is closed
    static final long IDLE_TICKS = 60;

    private RuntimeComponentReference reference;
    private AtmiBinding binding;
    private List<AtmiBindingInvoker> invokers = new ArrayList<AtmiBindingInvoker>();
    private ArrayDeque<tsession> idle = new ArrayDeque<tsession>();
    private Map<tsession, Long> releasedAt = new HashMap<tsession, Long>();
    private long tick = 0;
    private boolean started = false;
    private boolean stopped = false;

    AtmiReferenceBindingProvider(RuntimeComponentReference reference, AtmiBinding binding) {
        this.reference = reference;
        this.binding = binding;
    }

    public Invoker createInvoker(Operation operation) {
        AtmiBindingInvoker invoker = new AtmiBindingInvoker(binding, operation);
        invoker.setTuxedoServiceName(reference.getName());
        invoker.setProviderHandler(this);
        synchronized (this) {
            invokers.add(invoker);
        }
        return invoker;
    }

    public InterfaceContract getBindingInterfaceContract() {
        return reference.getInterfaceContract();
    }

    public boolean supportsOneWayInvocation() {
        return false;
    }

    /**
     * Only the first start registers with the pool manager, so the timer never holds this provider
     * twice.
     */
    public void start() {
        synchronized (this) {
            if (started) {
                return;
            }
            started = true;
        }
        WSCSessionPoolMgr.getInstance().addReference(this);
    }

    /**
     * The provider leaves the pool manager first, so the timer stops calling processTimer. Then it
     * is marked stopped, so later releases close their sessions instead of pooling them.
     */
    public void stop() {
        WSCSessionPoolMgr.getInstance().removeReference(this);
        synchronized (this) {
            stopped = true;
            for (AtmiBindingInvoker invoker : invokers) {
                invoker.shutdown();
            }
            for (tsession session : idle) {
                session.tpterm();
            }
            idle.clear();
            releasedAt.clear();
        }
    }

    /**
     * Takes a session from the pool, or opens one to the next workstation
     * listener that answers, trying each address at most once.
     * @param create	open a new session when the pool is empty
     * @return	the session, or null when none could be had
     */
    synchronized tsession getWSCSession(boolean create) {
        // Push and pop both work at the head. The most recently released session is reused, and
        // older ones age toward IDLE_TICKS.
        if (!idle.isEmpty()) {
            tsession session = idle.pop();
            releasedAt.remove(session);
            return session;
        }
        TuxedoNWAddr addresses = binding.getWSLAddresses();
        // When create is false, an empty pool gives null without trying to connect.
        if (!create || addresses == null) {
            return null;
        }
        // This makes at most as many attempts as there are listener addresses. A failed open is
        // only logged, and the next attempt follows.
        for (int i = 0; i < addresses.size(); i++) {
            TuxHostAddress host = binding.getWSLAddress();
            try {
                return new tsession(host.getAddress(), host.getPort(), binding.getUserName(),
                        binding.getClientName(), binding.getGroupName(),
                        binding.getPasswordIdentifier(), binding.getUserPasswordIdentifier());
            } catch (TPException e) {
                JatmiLogger.logDebug("AtmiReferenceBindingProvider", "getWSCSession",
                        "cannot open a session to " + host + ": " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Gives a session back to the pool.
     * @return	true when the provider has stopped: the session is closed and the
     *		caller drops the provider
     */
    synchronized boolean releaseWSCSession(tsession session) {
        if (stopped) {
            session.tpterm();
            return true;
        }
        idle.push(session);
        // The stamp is the last tick passed to processTimer, not wall time. Every idle session
        // gets an entry here, so the lookup in processTimer finds one.
        releasedAt.put(session, tick);
        return false;
    }

    /**
     * Closes the sessions idle for more than IDLE_TICKS.
     * @param tick	the pool manager's tick count
     * @return	true when a session was closed
     */
    synchronized boolean processTimer(long tick) {
        this.tick = tick;
        boolean closed = false;
        for (Iterator<tsession> it = idle.iterator(); it.hasNext();) {
            tsession session = it.next();
            // A session released at tick 100 is closed on the first run with tick 161, because 161
            // - 100 = 61 > 60.
            if (tick - releasedAt.get(session) > IDLE_TICKS) {
                it.remove();
                releasedAt.remove(session);
                session.tpterm();
                closed = true;
            }
        }
        return closed;
    }
}
