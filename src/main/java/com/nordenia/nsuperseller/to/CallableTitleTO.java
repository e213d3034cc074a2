/*
 * Serializable list row that satisfies both Callable and Titleable. It holds a title name, a
 * subtitle, a server id, a py string and one spare String field, along with two mobile strings and
 * a num string. Every field is reached only through its own getter and setter.
 */
package com.nordenia.nsuperseller.to;

public final class CallableTitleTO implements Callable, Titleable{

	/**
	 * Same serialVersionUID as TitleTO; the class name in the stream still tells the two apart.
	 */
	private static final long serialVersionUID = -8762120938129871026L;
	private String mobileOne;
	private String mobileTwo;
	private String num;
	private String titleName;
	private String subName;
	private long voRemoteId;
	private String py;
	private String otherDataOne;
	
	public String getMobileOne(){
		return mobileOne;
	}
	public void setMobileOne(String mobile){
		this.mobileOne = mobile;
	}
	
	public String getMobileTwo(){
		return mobileTwo;
	}
	public void setMobileTwo(String mobile){
		this.mobileTwo = mobile;
	}
	
	public String getNum(){
		return num;
	}
	public void setNum(String num){
		this.num = num;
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
	
	/**
	 * Joins the first mobile, the second mobile and num with a StringBuilder, then reports whether
	 * the joined text has any characters.
	 */
	public boolean hasContact() {
		String str = new StringBuilder(String.valueOf(getMobileOne()))
							.append(getMobileTwo())
							.append(getNum())
							.toString();
		return str.length() > 0;
	}
}
