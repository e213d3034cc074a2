/*
 * Stand-in for the Umeng update service (com.umeng.update, not served): the update dialog's callback.
 */
package com.umeng.update;

public interface UmengDialogButtonListener {
	void onClick(int status);
}
