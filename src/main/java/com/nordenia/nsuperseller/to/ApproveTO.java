/*
 * Serializable approval record with server id, status, title, body, creator, time and result, plus
 * the needResult and apporveCount counts.
 */
package com.nordenia.nsuperseller.to;

import java.io.Serializable;

public final class ApproveTO implements Serializable{
	
	private static final long serialVersionUID = 4743240173028549140L;
	public long remoteId;//主id
	public int approveStatus;//当前审批状态
	public String title;
	public int needResult;//需要多少个审批通过
	public String content;
	public long creatorRemoteId;
	public long time;
	public int result;//审批结果
	public int apporveCount;
}
