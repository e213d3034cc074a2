/*
 * Links one user to one Weixin group by their server ids, with a local row id.
 * WeixinGroupUserRelativeTab names the table and its three columns, and no JSON key class is
 * defined here.
 */
package com.nordenia.nsuperseller.vo;

import java.io.Serializable;

/**
 * 微信群用户关联表
 * 
 */
public final class WeixinGroupUserRelativeVO implements Serializable {

	private static final long serialVersionUID = -8951021355780693835L;

	/**
	 * 主Id
	 */
	public long relativeId;

	/**
	 * 微信群服务端Id
	 */
	public long weixinGroupRemoteId;

	/**
	 * 用户服务端Id
	 */
	public long userRemoteId;

	/**
	 * 表
	 * 
	 */
	public final class WeixinGroupUserRelativeTab {

		/**
		 * 表名
		 */
		public final static String TAB = "TAB_WEIXIN_GROUP_USER_RELATIVE";

		/**
		 * 主Id
		 */
		public final static String RELATIVE_ID = "COL_RELATIVE_ID";

		/**
		 * 微信群服务端Id
		 */
		public final static String WEIXIN_GROUP_REMOTE_ID = "COL_WEIXIN_GROUP_REMOTE_ID";

		/**
		 * 用户服务端Id
		 */
		public final static String USER_REMOTE_ID = "COL_USER_REMOTE_ID";
	}
}
