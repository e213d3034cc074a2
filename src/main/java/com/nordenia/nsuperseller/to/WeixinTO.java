/*
 * Holds one entry of the recent-conversation list behind the PopularTwoable getters; callers fill
 * it with setters and read it through the interface.
 */
package com.nordenia.nsuperseller.to;

/**
 * One recent conversation. type 1 is a personal chat, 2 a group chat; time is in seconds.
 */
public final class WeixinTO implements PopularTwoable{

	private static final long serialVersionUID = 7245516075097448282L;
	/**本地id*/
	private long voId;
	/**远程id*/
	private long voRemoteId;
	/**头像名字*/
	private String headName;
	private String name;
	/**
	 * Seconds, so it must be multiplied by 1000 before it goes to Date or Calendar, which count
	 * milliseconds.
	 */
	private long time;
	private String content;
	/**
	 * Nothing here limits it to 1 or 2; any int that is set is returned as it is.
	 */
	private int type;

	public void setVoId(long voId) {
		this.voId = voId;
	}

	@Override
	public long getVoRemoteId() {
		return voRemoteId;
	}
	public void setVoRemoteId(long voRemoteId) {
		this.voRemoteId = voRemoteId;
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

	@Override
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
}
