/*
 * Binds the encryption policy model type to the generic ATMI policy processor; the modelFactories
 * argument is accepted but not stored.
 */
package com.oracle.jatmi.provider.policy;

import org.apache.tuscany.sca.contribution.ModelFactoryExtensionPoint;

public class AtmiBindingEncryptionPolicyProcessor extends AtmiBindingPolicyProcessor<AtmiBindingEncryptionPolicy> {
	
	 public AtmiBindingEncryptionPolicyProcessor(final ModelFactoryExtensionPoint modelFactories) {
	     super();
	  }
	
	public Class<AtmiBindingEncryptionPolicy> getModelType() {
	    return AtmiBindingEncryptionPolicy.class;
	}

}
