/*
 * Stand-in for the Umeng update service (com.umeng.update, not served): an update service that can't be
 * had here. It always answers "no update" (status 1) to the listener, posted on the main thread as the
 * service's answer would arrive. Called members only.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UmengUpdateAgent {

	/** The status that the service answers: 1, no update. */
	public static final int STATUS_NO_UPDATE = 1;

	private static UmengUpdateListener updateListener;

	private UmengUpdateAgent() {
	}

	public static void setDeltaUpdate(boolean delta) {
	}

	public static void setUpdateCheckConfig(boolean check) {
	}

	/**
	 * Ignored here; in Umeng's agent true keeps update checks to Wi-Fi.
	 */
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	public static void setDialogListener(UmengDialogButtonListener listener) {
	}

	public static void setDownloadListener(UmengDownloadListener listener) {
	}

	public static void update(Context context) {
		final UmengUpdateListener listener = updateListener;
		if (listener == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onUpdateReturned(STATUS_NO_UPDATE, null);
			}
		});
	}

	public static void forceUpdate(Context context) {
		update(context);
	}

	/** Never called here: the stand-in has no update to show. */
	public static void showUpdateDialog(Context context, UpdateResponse response) {
	}
}
