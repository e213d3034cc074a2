/*
 * Holds one chat message as plain fields that the Chatable getters expose for reading; every field
 * has a setter and stays 0 or null until a caller fills it.
 */
package com.nordenia.nsuperseller.to;

/**
 * One chat message row. time is in seconds; receiver and sender are server ids.
 */
public final class ChatTO implements Chatable{

	/**
	 * Fixes the serialized form of the class: changing the value makes instances written with the
	 * old one fail to deserialize.
	 */
	private static final long serialVersionUID = 240324677282444465L;
	private long receiverRemoteId;
	private long senderRemoteId;
	/**头像名字*/
	private String headName;
	private String name;
	private long time;
	private String content;

	@Override
	public long getReceiverRemoteId() {
		return receiverRemoteId;
	}
	public void setReceiverRemoteId(long receiverRemoteId) {
		this.receiverRemoteId = receiverRemoteId;
	}

	@Override
	public long getSenderRemoteId() {
		return senderRemoteId;
	}
	public void setSenderRemoteId(long senderRemoteId) {
		this.senderRemoteId = senderRemoteId;
	}

	@Override
	public String getHeadName() {
		return headName;
	}
	public void setHeadName(String headName) {
		this.headName = headName;
	}

	@Override
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}

	@Override
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
}
