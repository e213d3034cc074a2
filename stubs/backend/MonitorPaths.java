/*
 * Stand-in for the app's back end (which can't be had here): /Monitor/GetList.
 */
package backend;

import java.util.Map;

final class MonitorPaths {

	private MonitorPaths() {
	}

	static void register(Map<String, Handler> paths) {
	}
}
