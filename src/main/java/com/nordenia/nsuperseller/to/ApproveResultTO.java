/*
 * Serializable record of one approval decision: server id, result code, creator id, time and
 * comment.
 */
package com.nordenia.nsuperseller.to;

import java.io.Serializable;

public final class ApproveResultTO implements Serializable{
	
	private static final long serialVersionUID = 4743240173028549140L;
	public long remoteId;
	public int result;
	public long creatorRemoteId;
	public long time;
	public String comment;
}
