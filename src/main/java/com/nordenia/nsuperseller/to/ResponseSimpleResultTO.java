/*
 * Serializable response envelope carrying one object id, server time, status code and message.
 */
package com.nordenia.nsuperseller.to;

import java.io.Serializable;

public final class ResponseSimpleResultTO implements Serializable{

	private static final long serialVersionUID = 656157461584351721L;
	public long objectId;
	public long responseSysTime;
	public int code;
	public String msg;
}
