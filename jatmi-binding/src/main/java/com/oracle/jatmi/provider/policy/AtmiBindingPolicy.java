package com.oracle.jatmi.provider.policy;

import javax.xml.namespace.QName;

import org.apache.tuscany.sca.policy.Policy;

public class AtmiBindingPolicy implements Policy {
	
	 /**
	  * A new policy starts unresolved until something calls setUnresolved(false).
	  */
	 private boolean unresolved = true;
	
	  /**
	     * Returns the XML model's schema name.
	     *
	     * @return the XML model's schema name.
	     */
	    public QName getSchemaName() {
	        // Each call returns a new QName with namespace "binding-atmi.xsd".
	        return new QName("binding-atmi.xsd", "AtmiBindingPolicy");
	    }

	    public boolean isUnresolved() {
	        return unresolved;
	    }

	    public void setUnresolved(boolean unresolved) {
	        this.unresolved = unresolved;
	    }	

}
