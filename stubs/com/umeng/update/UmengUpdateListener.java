/*
 * Stand-in for the Umeng update service (com.umeng.update, not served): the update check's callback.
 */
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
