/*
 * Serializable reply record holding text, a date, a parent server id, the author's server id and
 * the reply's own server id. Each field is read and written through a plain getter and setter,
 * with no checks or conversions.
 */
package com.nordenia.nsuperseller.to;

import java.io.Serializable;

public class ReplyTO implements Serializable {

	private static final long serialVersionUID = 3914936903749560973L;
	private String content;
	/**
	 * A raw long; no unit or time zone conversion happens here.
	 */
	private long date;
	/**
	 * The id of the item this reply belongs under; it stays 0 until set.
	 */
	private long parentRemoteId;
	private long userRemoteId;
	private long voRemoteId;
	
	public long getDate() {
		return date;
	}
	public void setDate(long date) {
		this.date = date;
	}
	public long getVoRemoteId() {
		return voRemoteId;
	}
	public void setVoRemoteId(long voRemoteId) {
		this.voRemoteId = voRemoteId;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
	public long getUserRemoteId() {
		return userRemoteId;
	}
	public void setUserRemoteId(long userRemoteId) {
		this.userRemoteId = userRemoteId;
	}
	public long getParentRemoteId() {
		return parentRemoteId;
	}
	public void setParentRemoteId(long parentRemoteId) {
		this.parentRemoteId = parentRemoteId;
	}
}
