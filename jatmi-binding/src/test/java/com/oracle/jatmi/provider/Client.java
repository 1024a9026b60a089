package com.oracle.jatmi.provider;

import org.osoa.sca.annotations.Reference;
import org.osoa.sca.annotations.Service;

/**
 * A component whose references carry <binding.atmi>; a composite configures
 * the ones its test uses.
 */
@Service(References.class)
public class Client implements References {

	/**
	 * required = false lets a composite wire only the references its test uses and leave the rest
	 * unconfigured.
	 */
	@Reference(name = "TUX", required = false)
	public Bank tux;
	@Reference(name = "TOUPPER", required = false)
	public Upper toUpper;
	@Reference(name = "MAPPED", required = false)
	public Upper mapped;
	@Reference(name = "LONGREFERENCENAME", required = false)
	public Upper longName;

	public Bank bank() {
		return tux;
	}

	public Upper upper(String name) {
		// Any name other than TOUPPER or MAPPED, including null, yields longName.
		return "TOUPPER".equals(name) ? toUpper : "MAPPED".equals(name) ? mapped : longName;
	}
}
