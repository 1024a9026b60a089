/*
 * Stand-in for Oracle's weblogic.wtc.jatmi.ViewHelper: the registry of view
 * classes by view name.
 */
package weblogic.wtc.jatmi;

import java.util.concurrent.ConcurrentHashMap;

public class ViewHelper {
	private static final ViewHelper instance = new ViewHelper();

	private final ConcurrentHashMap<String, Class> views = new ConcurrentHashMap<String, Class>();

	public static ViewHelper getInstance() {
		return instance;
	}

	public void setViewClass(String viewName, Class viewClass) {
		views.put(viewName, viewClass);
	}
}
