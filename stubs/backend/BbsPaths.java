/*
 * Stand-in for the app's back end (which can't be had here): /Bbs/*.
 */
package backend;

import java.util.Map;

final class BbsPaths {

	private BbsPaths() {
	}

	static void register(Map<String, Handler> paths) {
	}
}
