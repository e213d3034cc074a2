/*
 * Serializable chat-partner contract: receiver and sender server ids, head name, display name,
 * time and content.
 */
package com.nordenia.nsuperseller.to;

import java.io.Serializable;

public interface Chatable extends Serializable {

	/**
	 * 返回聊天对象的服务器id
	 * @return
	 */
	long getReceiverRemoteId();
	
	String getHeadName();
	
	String getName();
	
	long getTime();

	String getContent();

	/**
	 * 用户的服务器id
	 * @return
	 */
	long getSenderRemoteId();
}
