/*
 * Stand-in for the JPush push service (cn.jpush.android.api, not served): a push service that can't be
 * had here. It keeps the alias and whether push is stopped; a pushed message reaches the app as the
 * broadcast ACTION_MESSAGE_RECEIVED with EXTRA_MESSAGE and EXTRA_EXTRA, which the host sends. Called
 * members only.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public final class JPushInterface {

	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";

	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static boolean stopped;

	private static String alias;

	private JPushInterface() {
	}

	/**
	 * Does nothing in this stub, while JPush's init starts its push service for the app.
	 */
	public static void init(Context context) {
	}

	public static void setDebugMode(boolean debug) {
	}

	public static void onPause(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static boolean isPushStopped(Context context) {
		return stopped;
	}

	public static void resumePush(Context context) {
		stopped = false;
	}

	public static void stopPush(Context context) {
		stopped = true;
	}

	/** The alias the service was last given; "" after it was cleared. */
	public static String getAlias() {
		return alias;
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
		JPushInterface.alias = alias;
	}

	/** Keeps the alias and answers 0 (done) to the callback on a thread of its own, as the service does. */
	public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
			final TagAliasCallback callback) {
		JPushInterface.alias = alias;
		new Thread() {
			@Override
			public void run() {
				// Always 0 here, while the JPush service can also answer an error code, as on a
				// timeout.
				callback.gotResult(0, alias, tags);
			}
		}.start();
	}
}
