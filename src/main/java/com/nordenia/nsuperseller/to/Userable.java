/*
 * Contract for serializable user entries in lists: remote id, avatar name, name, team name, first
 * letter, full pinyin and phone number.
 */
package com.nordenia.nsuperseller.to;

import java.io.Serializable;

public interface Userable extends Serializable{
	/**
	 * 对应服务器的唯一id
	 */
	public long getVoRemoteId();
	/**
	 * 头像名称
	 */
	public String getHeadName();
	/**
	 * 名字
	 */
	public String getName();
	/**
	 * 干部名字
	 */
	public String getTeamName();
	/**
	 * 首字母
	 */
	public String getFirstChar();
	/**
	 * 完整拼音
	 */
	public String getNamePY();
	/**
	 * 电话号码
	 */
	public String getPhoneNum();
	
}
