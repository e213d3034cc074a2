/*
 * Stand-in for the Umeng update service (com.umeng.update, not served): the download's callback.
 */
package com.umeng.update;

public interface UmengDownloadListener {
	void OnDownloadStart();

	void OnDownloadUpdate(int progress);

	void OnDownloadEnd(int result, String file);
}
