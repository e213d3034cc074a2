/*
 * Stand-in for the Umeng update service (com.umeng.update, not served): its settings.
 */
package com.umeng.update;

public final class UpdateConfig {

	private UpdateConfig() {
	}

	/**
	 * Ignored here; Umeng's setDebug turns on the update service's log.
	 */
	public static void setDebug(boolean debug) {
	}
}
