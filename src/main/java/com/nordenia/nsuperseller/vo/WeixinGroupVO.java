/*
 * Holds one Weixin group: local and server ids, the creator's server id and a title.
 * WeixinGroupJsonKey and WeixinGroupTab name the JSON keys and TAB_WEIXIN_GROUP columns. The JSON
 * keys add "us" for the group's users, which has no field or column in this class.
 */
package com.nordenia.nsuperseller.vo;

import java.io.Serializable;

/**
 * 微信群表
 * 
 */
public final class WeixinGroupVO implements Serializable {

	/**
	 * Fixed serialization id; changing it breaks loading of groups serialized earlier.
	 */
	private static final long serialVersionUID = -6937290385407727064L;

	/**
	 * 主Id
	 */
	public long weixinGroupId;

	/**
	 * 服务端Id
	 */
	public long remoteId;

	/**
	 * 创建人
	 */
	public long creatorRemoteId;

	/**
	 * 标题
	 */
	public String title;

	/**
	 * Json中Key
	 * 
	 */
	public final class WeixinGroupJsonKey {

		/**
		 * 服务端ID
		 */
		public final static String REMOTE_ID = "gi";

		/**
		 * 创建人服务端ID
		 */
		public final static String CREATOR_REMOTE_ID = "ci";

		/**
		 * 用户
		 */
		public final static String USERS = "us";

		/**
		 * 标题
		 */
		public final static String TITLE = "t";

	}

	/**
	 * 表
	 * 
	 */
	public final class WeixinGroupTab {

		/**
		 * 表名
		 */
		public final static String TAB = "TAB_WEIXIN_GROUP";
		/**
		 * 主Id
		 */
		public final static String WEIXIN_GROUP_ID = "COL_WEIXIN_GROUP_ID";

		/**
		 * 服务端ID
		 */
		public final static String REMOTE_ID = "COL_REMOTE_ID";

		/**
		 * 创建人服务端ID
		 */
		public final static String CREATOR_REMOTE_ID = "COL_CREATOR_REMOTE_ID";

		/**
		 * 标题
		 */
		public final static String TITLE = "COL_TITLE";

	}

}
