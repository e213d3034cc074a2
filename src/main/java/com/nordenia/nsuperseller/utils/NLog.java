/*
 * Thin wrappers over android Log under one fixed tag; null messages are logged as the text null.
 */
package com.nordenia.nsuperseller.utils;

import android.util.Log;

public final class NLog {
	
	public static void i(Object msg){
		Log.i("N_SUPEER_SELLER", msg == null?"null":msg.toString());
	}
	
	/**
	 * Writes at info level, the same as i.
	 */
	public static void d(Object msg){
		Log.i("N_SUPEER_SELLER", msg == null?"null":msg.toString());
	}
	
	public static void e(Throwable e){
		Log.e("N_SUPEER_SELLER", e.getMessage(),e);
	}
	public static void e(String msg){
		Log.e("N_SUPEER_SELLER", msg);
	}
}
