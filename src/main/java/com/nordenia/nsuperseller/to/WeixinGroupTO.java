/*
 * Mutable holder for a Weixin group entry that exposes its display name, avatar name and remote id
 * through the HeadAndTitleable getters, each filled by a matching setter.
 */
package com.nordenia.nsuperseller.to;

/**
 * Fields stay null or 0 until the setters run.
 */
public class WeixinGroupTO implements HeadAndTitleable {

	private static final long serialVersionUID = -8925034979130370133L;
	/**微信昵称*/
	private String titleName;
	/**头像名字*/
	private String headName;
	/**远程id*/
	private long voRemoteId;
	
	/** 获得名字，在列表中显示，微信群时为昵称，微信为备注 */
	@Override
	public String getTitleName() {
		return titleName;
	}
	public void setTitleName(String titleName) {
		this.titleName = titleName;
	}
	@Override
	public String getHeadName() {
		return headName;
	}
	public void setHeadName(String headName) {
		this.headName = headName;
	}
	
	@Override
	public long getVoRemoteId() {
		return voRemoteId;
	}
	public void setVoRemoteId(long voRemoteId) {
		this.voRemoteId = voRemoteId;
	}
}
