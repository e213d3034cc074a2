/*
 * Stand-in for the app's back end (which can't be had here): /Daily/*.
 */
package backend;

import java.util.Map;

final class DailyPaths {

	private DailyPaths() {
	}

	static void register(Map<String, Handler> paths) {
	}
}
