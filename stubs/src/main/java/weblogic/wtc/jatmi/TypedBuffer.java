/*
 * Stand-in for Oracle's weblogic.wtc.jatmi.TypedBuffer. Buffers are
 * Serializable: they travel to the Tuxedo domain stand-in as Java objects.
 */
package weblogic.wtc.jatmi;

import java.io.Serializable;

public interface TypedBuffer extends Serializable {

	/** The Tuxedo buffer type, e.g. "STRING" or "FML32". */
	public String getType();

	/** The buffer subtype (the view name for view buffers), or null. */
	public String getSubtype();
}
