/*
 * Generic serializable response envelope: a list of T with a total count, server time, status code
 * and message.
 */
package com.nordenia.nsuperseller.to;

import java.io.Serializable;
import java.util.List;

public final class ResponseListResultTO<T> implements Serializable{

	private static final long serialVersionUID = 5705529675369146488L;
	public List<T> list;
	public long responseSysTime;
	public int code;
	public String msg;
	public int totalCount;
}
