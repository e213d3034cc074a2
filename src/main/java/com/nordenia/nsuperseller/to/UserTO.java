/*
 * Holds one team member's display data behind the Userable getters, with identity reduced to the
 * server id so list lookups match on it alone.
 */
package com.nordenia.nsuperseller.to;

/**
 * A team member in the pick lists. Two UserTOs are equal when their voRemoteId is, so a member
 * passed through an intent is still found in a freshly loaded list.
 */
public final class UserTO implements Userable{

	private static final long serialVersionUID = 8347428691212353677L;
	/**对应服务器的唯一id*/
	private long voRemoteId;
	/**头像名字*/
	private String headName;
	/**昵称*/
	private String name;
	/**部门名字*/
	private String teamName;
	/**首字母*/
	private String firstChar;
	/**完整拼音*/
	private String namePY;
	/**电话号码*/
	private String phoneNum;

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

	/**
	 * No caller sets it, so it is null.
	 */
	@Override
	public String getTeamName() {
		return teamName;
	}

	@Override
	public String getFirstChar() {
		return firstChar;
	}
	public void setFirstChar(String firstChar) {
		this.firstChar = firstChar;
	}

	@Override
	public String getNamePY() {
		return namePY;
	}
	public void setNamePY(String namePY) {
		this.namePY = namePY;
	}

	@Override
	public String getPhoneNum() {
		return phoneNum;
	}
	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	@Override
	public boolean equals(Object o) {
		// Only voRemoteId counts, so two objects with different names but one id are equal, and
		// two whose id was never set (both 0) are equal too.
		return o instanceof UserTO && ((UserTO) o).voRemoteId == voRemoteId;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits as Long.hashCode does: for id 5 the high half is 0 and
		// the hash is 5, and equal ids always give equal hashes, as equals requires.
		return (int) (voRemoteId ^ (voRemoteId >>> 32));
	}
}
