/*
 * Declares a single logoff() callback for types that can be logged off.
 */
package com.nordenia.nsuperseller.activity;

/**
 * 
 * <p>
 * 是否已经注销，唯一方法{@link Logoffable#logoff()} ,用于将当前类注销
 * </p>
 * 
 */
public interface Logoffable {

	public void logoff();
}
