/*
 * Generic serializable response envelope holding one T object with server time, code and message.
 */
package com.nordenia.nsuperseller.to;

import java.io.Serializable;

public final class ResponseSingleResultTO<T> implements Serializable{

	private static final long serialVersionUID = -3324749475293791846L;
	public T object;
	public long responseSysTime;
	public int code;
	public String msg;
}
