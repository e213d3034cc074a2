/*
 * Forwards a throwable and its context to the Umeng analytics error report through MobclickAgent.
 */
package com.nordenia.nsuperseller.utils;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public final class ExceptionUtils {
	
	public static void reportError(Context ctx,Throwable e) {
		MobclickAgent.reportError(ctx,e);
	}
}
