/*
 * Stand-in for the app's back end (which can't be had here): /Customer/*, and the logs of customers, contacts and opportunities: /Log/*.
 */
package backend;

import java.util.Map;

final class CustomerPaths {

	private CustomerPaths() {
	}

	static void register(Map<String, Handler> paths) {
	}
}
