/*
 * Contract for serializable selectable items: remote id, display title, subtype name and pinyin of
 * the name.
 */
package com.nordenia.nsuperseller.to;

import java.io.Serializable;

public interface Titleable extends Serializable{
	/**
	 * 对应服务器的唯一id
	 */
	public long getVoRemoteId();
	/**
	 * 被选时显示的名字
	 */
	public String getTitleName();
	/**
	 * 子类名字
	 */
	public String getSubName();
	/**
	 * 名字拼音
	 */
	public String getPY();

}
