/*
 * Stand-in for the app's back end (which can't be had here): /Message/Send, Get, GetRecent, GetGroup, CreateGroup.
 */
package backend;

import java.util.Map;

final class MessagePaths {

	private MessagePaths() {
	}

	static void register(Map<String, Handler> paths) {
	}
}
