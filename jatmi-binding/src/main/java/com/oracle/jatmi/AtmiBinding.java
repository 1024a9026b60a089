/*
 * Model of a <binding.atmi> element: the processor fills it in while reading a composite, and the
 * reference provider reads it when calling services. Service and buffer types exist in two forms,
 * a default and one keyed by a target method name. getTargets gives the method names that these
 * per-method values use. setNetworkAddress parses a list of listener addresses and may throw.
 * getWSLAddress then returns those hosts one by one, which lets a provider move on to the next
 * listener when one fails.
 */
package com.oracle.jatmi;

import java.util.List;
import java.util.Set;

import org.apache.tuscany.sca.assembly.Binding;

/**
 * The model of a Tuxedo ATMI binding, <binding.atmi>.
 */
public interface AtmiBinding extends Binding {

	public void setFieldTables(String ft);

	public String getFieldTables();

	public void setFieldTables32(String ft);

	public String getFieldTables32();

	public void setViewFiles(String vf);

	public String getViewFiles();

	public void setViewFiles32(String vf);

	public String getViewFiles32();

	public void setServiceType(String st);

	/**
	 * The target form stores a value for one method only; getServiceType(target) reads it back,
	 * and getServiceType() still returns the default.
	 */
	public void setServiceType(String st, String target);

	public String getServiceType();

	public String getServiceType(String target);

	public void setNetworkAddress(String na) throws Exception;

	public String getNetworkAddress();

	public void setInputBufferType(String bt);

	public void setInputBufferType(String bt, String target);

	public String getInputBufferType();

	public String getInputBufferType(String target);

	public void setOutputBufferType(String bt);

	public void setOutputBufferType(String bt, String target);

	public String getOutputBufferType();

	public String getOutputBufferType(String target);

	public void setErrorBufferType(String bt);

	public void setErrorBufferType(String bt, String target);

	public String getErrorBufferType();

	public String getErrorBufferType(String target);

	public void setUserName(String un);

	public String getUserName();

	public void setClientName(String cn);

	public String getClientName();

	public void setGroupName(String gn);

	public String getGroupName();

	public void setPasswordIdentifier(String pi);

	public String getPasswordIdentifier();

	public void setUserPasswordIdentifier(String upi);

	public String getUserPasswordIdentifier();

	/**
	 * Maps the method target to the service name svc, which getServiceName(target) returns: <map
	 * target="deposit">DEPOSIT</map> gives DEPOSIT for deposit.
	 */
	public void setMap(String svc, String target);

	public boolean isMap();

	public void setLegacy(boolean b);

	public boolean isLegacy();

	public List<String> getTargetList();

	/** The methods that a per-method service or buffer type names, mapped or not. */
	public Set<String> getTargets();

	public String getTarget();

	public String getServiceName(String target);

	/** The next workstation listener address to try, wrapping around. */
	public TuxHostAddress getWSLAddress();

	/**
	 * The reference provider treats null as having no address to connect to, and makes at most
	 * size() attempts.
	 */
	public TuxedoNWAddr getWSLAddresses();
}
