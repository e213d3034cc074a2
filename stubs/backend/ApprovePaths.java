/*
 * Stand-in for the app's back end (which can't be had here): /Approve/*.
 */
package backend;

import java.util.Map;

final class ApprovePaths {

	private ApprovePaths() {
	}

	static void register(Map<String, Handler> paths) {
	}
}
