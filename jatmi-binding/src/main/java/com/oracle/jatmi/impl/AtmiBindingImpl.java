/*
 * Holds one Tuxedo ATMI binding's configuration: the SCA policy attach-point data plus ATMI
 * parameters such as buffer types, authentication values and the network address. Values tied to a
 * target live in per-target maps, and untargeted values live in single fields; the two-argument
 * setters choose between them by checking the target and the isMap flag. Calling setMap turns
 * isMap on for good, so every later targeted setter writes to a map even when the target is null
 * or empty. The network address string is parsed into a TuxedoNWAddr, whose cursor getWSLAddress
 * advances round-robin under the object's lock.
 */
package com.oracle.jatmi.impl;

import com.oracle.jatmi.AtmiBinding;
import com.oracle.jatmi.AtmiBindingException;
import com.oracle.jatmi.JatmiLogger;
import com.oracle.jatmi.TuxHostAddress;
import com.oracle.jatmi.TuxedoNWAddr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.tuscany.sca.policy.Intent;
import org.apache.tuscany.sca.policy.IntentAttachPointType;
import org.apache.tuscany.sca.policy.PolicySet;
import org.apache.tuscany.sca.policy.PolicySetAttachPoint;

/**
 * The implementation class that defines a Tuxedo ATMI binding.
 */
public class AtmiBindingImpl implements AtmiBinding, PolicySetAttachPoint {
	private String name;

	private String uri;

	/**
	 * AtmiBindingProcessor.resolve clears and refills this list through getRequiredIntents, so any
	 * list passed to setRequiredIntents must be mutable.
	 */
	private List<Intent> requiredIntents = new ArrayList<Intent>();

	/**
	 * Handed out by reference, so AtmiBindingProcessor.resolve replaces its contents in place; a
	 * replacement passed to setPolicySets must be mutable.
	 */
	private List<PolicySet> policySets = new ArrayList<PolicySet>();

	private List<PolicySet> applicablePolicySets = new ArrayList<PolicySet>();

	/**
	 * AtmiBindingProcessor.read sets this to a binding type named after the binding.atmi QName and
	 * already marked resolved.
	 */
	private IntentAttachPointType bindingType = null;

    //
    // added for JATMI binding
	private boolean legacy = false;
	/**
	 * Set only by setMap and never cleared, so once true the two-argument setters always use the
	 * maps.
	 */
	private boolean isMap = false;
	/**
	 * Mapped targets in setMap call order, with duplicates kept; serviceNameMap keeps only the
	 * last service for a repeated target.
	 */
	private List<String> targetList = new ArrayList<String>();
    /**
     * Keyed by target; in map mode a null or empty target is stored as a key of its own.
     */
    private Map<String, String> serviceTypeMap = new HashMap<String, String>();
    private Map<String, String> inbufTypeMap = new HashMap<String, String>();
    private Map<String, String> outbufTypeMap = new HashMap<String, String>();
    private Map<String, String> errbufTypeMap = new HashMap<String, String>();
    /**
     * Maps each target to its service name; filled only by setMap.
     */
    private Map<String, String> serviceNameMap = new HashMap<String, String>();

	public AtmiBindingImpl() {
	}

	/**
	 * Returns the policy intent construct type.
	 */
	public IntentAttachPointType getType() {
		return bindingType;
	}

	/**
	 * Sets the policy intent construct type.
	 */
	public void setType(IntentAttachPointType type) {
		this.bindingType = type;
	}

	/**
	 * Returns the name of the binding.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the uri of the binding.
	 */
	public String getURI() {
		return uri;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setURI(String uri) {
		this.uri = uri;
	}

	/**
	 * Returns the policy sets attached to the binding.
	 */
	public List<PolicySet> getPolicySets() {
		return policySets;
	}

	/**
	 * Gets a list of Intents which are attached directly to the binding.
	 */
	public List<Intent> getRequiredIntents() {
		return requiredIntents;
	}

	/**
	 * Always reports the binding as resolved; setUnresolved below ignores its argument.
	 */
	public boolean isUnresolved() {
		return false;
	}

	public void setUnresolved(boolean unresolved) {
	}

	public void setPolicySets(List<PolicySet> policySets) {
		this.policySets = policySets;

	}

	public void setRequiredIntents(List<Intent> intents) {
		this.requiredIntents = intents;
	}

	/**
	 * Object.clone copies fields by reference, so when it succeeds the clone shares every list and
	 * map with the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public List<PolicySet> getApplicablePolicySets() {
		return applicablePolicySets;
	}

    //
    // JATMI specific parameters
	private String fieldTables = null;
	private String fieldTables32 = null;
	private String viewFiles = null;
	private String viewFiles32 = null;
	private String serviceType = null;
	/**
	 * Keeps the raw address string; tuxNWAddr holds its parsed form.
	 */
	private String networkAddress = null;
	private String inputBufferType = null;
	private String outputBufferType = null;
	private String errorBufferType = null;

    // WorkStationParameters
	private TuxedoNWAddr tuxNWAddr = null;

    // Authentication
	private String userName = null;

	private String clientName = null;

	private String groupName = null;

	private String passwordIdentifier = null;

	private String userPasswordIdentifier = null;

    /**
     * Set only by the scalar path of the buffer-type setters, so it ends up either null or an
     * empty string.
     */
    private String target = null;


    // FieldTables
	public void setFieldTables(String ft) {
		this.fieldTables = ft;
	}

	public String getFieldTables() {
		return fieldTables;
	}

	public void setFieldTables32(String ft) {
		this.fieldTables32 = ft;
	}

	public String getFieldTables32() {
		return fieldTables32;
	}

    // ViewFiles
	public void setViewFiles(String vf) {
		this.viewFiles = vf;
	}

	public String getViewFiles() {
		return viewFiles;
	}

    public void setViewFiles32(String vf) {
        this.viewFiles32 = vf;
    }

    public String getViewFiles32() {
        return viewFiles32;
    }

    // ServiceType
	public void setServiceType(String st) {
		this.serviceType = st;
	}
	
	/**
	 * Example: ("oneway", "svcA") goes into serviceTypeMap under "svcA"; ("oneway", "") with isMap
	 * false sets the single field. Unlike the buffer-type setters, it never records this.target.
	 */
	public void setServiceType(String st, String target) {
		JatmiLogger.logTrace("AtmiBindingImpl", "setServiceType", "> (type " + st + ", target " + target + ")");

        if (isMap || ((target != null) && (target.length() > 0))) {
            JatmiLogger.logDebug("AtmiBindingImpl", "setServiceType", "put in map");
            serviceTypeMap.put(target, st);
        } else {
            JatmiLogger.logDebug("AtmiBindingImpl", "setServiceType", "put in name");
            this.serviceType = st;
        }

        JatmiLogger.logTrace("AtmiBindingImpl", "setServiceType", "< return");
    }

	public String getServiceType() {
		return serviceType;
	}
	
	/**
	 * Reads the map only and does not fall back to the untargeted value; returns null for an
	 * unknown target.
	 */
	public String getServiceType(String target) {
		JatmiLogger.logTrace("AtmiBindingImpl", "getServiceType", "> (" + target + ")");
		
        String name = serviceTypeMap.get(target);

        JatmiLogger.logTrace("AtmiBindingImpl", "getServiceType", "< (10) return " + name);

		return name;
	}


    // NetworkAddress
	public void setNetworkAddress(String na) throws Exception {
		// The string is assigned before parsing, so if parsing fails networkAddress holds the new
		// text while tuxNWAddr keeps its previous value. Any failure is rethrown wrapped in
		// AtmiBindingException.
		try {
			this.networkAddress = na;
			this.tuxNWAddr = new TuxedoNWAddr(na);
		} catch (Exception e) {
			throw new AtmiBindingException(e);
		}
	}

	public String getNetworkAddress() {
		return networkAddress;
	}

    // InputBufferType
	public void setInputBufferType(String bt) {
		this.inputBufferType = bt;
	}

	/**
	 * Same routing as setServiceType(String, String). The scalar branch also records the target
	 * the first time the field is still null.
	 */
	public void setInputBufferType(String bt, String target) {
		JatmiLogger.logTrace("AtmiBindingImpl", "setInputBufferType", "> (type " + bt + ", target " + target + ")");

        if (isMap || ((target != null) && (target.length() > 0))) {
            JatmiLogger.logDebug("AtmiBindingImpl", "setInputBufferType", "put in map");
            inbufTypeMap.put(target, bt);
        } else {
            JatmiLogger.logDebug("AtmiBindingImpl", "setInputBufferType", "put in name");
            this.inputBufferType = bt;

            // The else branch runs only for a null or empty target, so this stores "" or leaves
            // null. Once "" is stored it is never replaced.
            if (this.target == null) {
                this.target = target;
            }
        }

        JatmiLogger.logTrace("AtmiBindingImpl", "setInputBufferType", "< (10) return");
    }

	public String getInputBufferType() {
		return inputBufferType;
	}

	/**
	 * Map lookup only; returns null when the target has no entry, even if the untargeted input
	 * type is set.
	 */
	public String getInputBufferType(String target) {
		JatmiLogger.logTrace("AtmiBindingImpl", "getInputBufferType", "> (" + target + ")");
		
        String name = inbufTypeMap.get(target);

        JatmiLogger.logTrace("AtmiBindingImpl", "getInputBufferType", "< (10) return " + name);

		return name;
	}

    // OutputBufferType
	public void setOutputBufferType(String bt) {
		this.outputBufferType = bt;
	}

	/**
	 * Same routing and first-target recording as setInputBufferType(String, String).
	 */
	public void setOutputBufferType(String bt, String target) {
		JatmiLogger.logTrace("AtmiBindingImpl", "setOutputBufferType", "> (type " + bt + ", target " + target + ")");

        if (isMap || ((target != null) && (target.length() > 0))) {
            JatmiLogger.logDebug("AtmiBindingImpl", "setOutputBufferType", "put in map");
            outbufTypeMap.put(target, bt);
        } else {
            JatmiLogger.logDebug("AtmiBindingImpl", "setOutputBufferType", "put in name");
            this.outputBufferType = bt;

            if (this.target == null) {
                this.target = target;
            }
        }

        JatmiLogger.logTrace("AtmiBindingImpl", "setOutputBufferType", "< (10) return");
    }

	public String getOutputBufferType() {
		return outputBufferType;
	}

	/**
	 * Map lookup only, with no fallback to the untargeted value.
	 */
	public String getOutputBufferType(String target) {
		JatmiLogger.logTrace("AtmiBindingImpl", "getOutputBufferType", "> (" + target + ")");
		
        String name = outbufTypeMap.get(target);

        JatmiLogger.logTrace("AtmiBindingImpl", "getOutputBufferType", "< (10) return " + name);

		return name;
	}

    // ErrorBufferType
	public void setErrorBufferType(String bt) {
		this.errorBufferType = bt;
	}

	/**
	 * Same routing and first-target recording as setInputBufferType(String, String).
	 */
	public void setErrorBufferType(String bt, String target) {
        JatmiLogger.logTrace("AtmiBindingImpl", "setErrorBufferType", "> (type " + bt + ", target " + target + ")");

        if (isMap || ((target != null) && (target.length() > 0))) {
            JatmiLogger.logDebug("AtmiBindingImpl", "setErrorBufferType", "put in map");
            errbufTypeMap.put(target, bt);
        } else {
            JatmiLogger.logDebug("AtmiBindingImpl", "setErrorBufferType", "put in name");
            this.errorBufferType = bt;

            if (this.target == null) {
                this.target = target;
            }
        }

        JatmiLogger.logDebug("AtmiBindingImpl", "setErrorBufferType", "< (10) return");
	}

	public String getErrorBufferType() {
		return errorBufferType;
	}

	/**
	 * Map lookup only, with no fallback to the untargeted value.
	 */
	public String getErrorBufferType(String target) {
		JatmiLogger.logDebug("AtmiBindingImpl", "getErrorBufferType", "> (" + target + ")");
		
        String name = errbufTypeMap.get(target);

        JatmiLogger.logDebug("AtmiBindingImpl", "getErrorBufferType", "< (10) return " + name);

		return name;
	}


    // UserName
	public void setUserName(String un) {
		this.userName = un;
	}

	public String getUserName() {
		return userName;
	}

    // ClientName
	public void setClientName(String cn) {
		this.clientName = cn;
	}

	public String getClientName() {
		return clientName;
	}

	// GroupName
	public void setGroupName(String gn) {
		groupName = gn;
	}

	public String getGroupName() {
		return groupName;
	}

	// PasswordIdentifier
	public void setPasswordIdentifier(String pi) {
		passwordIdentifier = pi;
	}

	public String getPasswordIdentifier() {
		return passwordIdentifier;
	}

    // UserPasswordIdentifier
	public void setUserPasswordIdentifier(String upi) {
		userPasswordIdentifier = upi;
	}

	public String getUserPasswordIdentifier() {
		return userPasswordIdentifier;
	}
	
    // added for JATMI binding
	/**
	 * This is the setter that allows the SCA model processor to indicate that this binding implements
	 * a mapping, which is handled somewhat differently from individual service binding elements.
	 * 
	 * @param svc the service name mapped to the target.
	 * @param target the mapped target.
	 */
	public void setMap(String svc, String target) {
		JatmiLogger.logDebug("AtmiBindingImpl", "setMap", "> (svc " + svc + ", target " + target + ")");
		
        // From here on, every two-argument setter stores into its map even for a null or empty
        // target. Elements processed before this call are not moved.
        isMap = true;
		targetList.add(target);
		serviceNameMap.put(target, svc);

        JatmiLogger.logDebug("AtmiBindingImpl", "setMap", "< (10) return");
	}

	public boolean isMap() {
		JatmiLogger.logDebug("AtmiBindingImpl", "isMap", "> ()");
		JatmiLogger.logDebug("AtmiBindingImpl", "isMap", "< (10) return " + isMap);

        return isMap;
	}
	
	/**
	 * This setter is used by the model processor to indicate that the AtmiBinding is in legacy
	 * mode.
	 * 
	 * @param b True if in "legacy" mode.
	 */
	public void setLegacy(boolean b) {
		JatmiLogger.logDebug("AtmiBindingImpl", "setLegacy", "> (" + b + ")");
		
        this.legacy = b;
		
        JatmiLogger.logDebug("AtmiBindingImpl", "setLegacy", "< (10) return");
	}
	
	public boolean isLegacy() {
		JatmiLogger.logDebug("AtmiBindingImpl", "isLegacy", "> ()");
		JatmiLogger.logDebug("AtmiBindingImpl", "isLegacy", "< (10) return " + legacy);

        return legacy;
	}
	
	/**
	 * Returns a list containing the mapped targets.
	 * 
	 * @return the target list.
	 */
	public List<String> getTargetList() {
		JatmiLogger.logDebug("AtmiBindingImpl", "getTargetList", "> ()");
		JatmiLogger.logDebug("AtmiBindingImpl", "getTargetList", "< (10) return " + targetList);

        return targetList;
	}

	/**
	 * Builds a new sorted set, the union of the targets in the four type maps. Targets known only
	 * through setMap are not included.
	 */
	public Set<String> getTargets() {
		Set<String> targets = new TreeSet<String>(serviceTypeMap.keySet());
		targets.addAll(inbufTypeMap.keySet());
		targets.addAll(outbufTypeMap.keySet());
		targets.addAll(errbufTypeMap.keySet());
		return targets;
	}

    public String getTarget() {
        JatmiLogger.logDebug("AtmiBindingImpl", "getTarget", "> ()");
        JatmiLogger.logDebug("AtmiBindingImpl", "getTarget", "< (10) return " + target);

        return target;
    }

	public String getServiceName(String target) {
		JatmiLogger.logDebug("AtmiBindingImpl", "getServiceName", "> (" + target + ")");
		
        String name = serviceNameMap.get(target);

        JatmiLogger.logDebug("AtmiBindingImpl", "getServiceName", "< (10) return " + name);

        return name;
	}
	
	/**
	 * Round-robin over the parsed addresses. With two addresses A and B, calls return A, then B;
	 * the third getNext returns null, so the cursor is reset and A is returned again. Returns null
	 * when no address was set or the set is empty.
	 */
	public synchronized TuxHostAddress getWSLAddress() {
		// return the next WSL host address, wrapping around to the first one when exhausted.
		TuxHostAddress host = null;

        // The size check means that after a reset the second getNext has an entry to return.
        if ((tuxNWAddr != null) && (tuxNWAddr.size() > 0)) {
            host = tuxNWAddr.getNext();
            if (host == null) {
                tuxNWAddr.resetCursor();
                host = tuxNWAddr.getNext();
            }
        }
		
        return host;
	}
	
	/**
	 * Returns the shared instance; advancing its cursor elsewhere changes what getWSLAddress
	 * returns next.
	 */
	public synchronized TuxedoNWAddr getWSLAddresses() {
		return tuxNWAddr;
	}
}
