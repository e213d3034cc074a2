/*
 * Serializable Titleable row holding a title name, a subtitle, a server id and a py string. It
 * also has two spare fields, one long and one String. Each field is stored and returned unchanged
 * through its own accessor pair.
 */
package com.nordenia.nsuperseller.to;

public final class TitleTO implements Titleable{

	/**
	 * Shares its serialVersionUID with CallableTitleTO; the class name in the stream still tells
	 * the two apart.
	 */
	private static final long serialVersionUID = -8762120938129871026L;
	private String titleName;
	private String subName;
	private long voRemoteId;
	private String py;
	/**
	 * A long spare field that CallableTitleTO does not have.
	 */
	private long otherLongDataOne;
	private String otherDataOne;

	public long getOtherLongDataOne() {
		return otherLongDataOne;
	}
	public void setOtherLongDataOne(long otherLongDataOne) {
		this.otherLongDataOne = otherLongDataOne;
	}
	
	public String getTitleName() {
		return titleName;
	}
	public void setTitleName(String titleName) {
		this.titleName = titleName;
	}
	
	public String getSubName() {
		return subName;
	}
	public void setSubName(String subName) {
		this.subName = subName;
	}
	
	public long getVoRemoteId() {
		return voRemoteId;
	}
	public void setVoRemoteId(long voRemoteId) {
		this.voRemoteId = voRemoteId;
	}	
	/**
	 * Named setPY/getPY in capitals, unlike the other accessors.
	 */
	public void setPY(String py) {
		this.py = py;
	}
	public String getPY() {
		return py;
	}
	
	public String getOtherDataOne() {
		return otherDataOne;
	}
	public void setOtherDataOne(String otherDataOne) {
		this.otherDataOne = otherDataOne;
	}
}
