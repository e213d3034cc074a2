/*
 * Stand-in for the app's back end (which can't be had here): /Employee/*.
 */
package backend;

import java.util.Map;

final class EmployeePaths {

	private EmployeePaths() {
	}

	static void register(Map<String, Handler> paths) {
	}
}
