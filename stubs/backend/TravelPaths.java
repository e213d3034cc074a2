/*
 * Stand-in for the app's back end (which can't be had here): /Travel/*.
 */
package backend;

import java.util.Map;

final class TravelPaths {

	private TravelPaths() {
	}

	static void register(Map<String, Handler> paths) {
	}
}
