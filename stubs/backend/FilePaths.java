/*
 * Stand-in for the app's back end (which can't be had here): /API/File/Get.
 */
package backend;

import java.util.Map;

final class FilePaths {

	private FilePaths() {
	}

	static void register(Map<String, Handler> paths) {
	}
}
