/*
 * Holds one micblog post: local and server ids, the author's server id, text content, an add time,
 * photos and a reply count. MicblogJsonKey and MicblogTab pair each of these values with a JSON
 * key and a TAB_MICBLOG column. Photos are keyed "p" in JSON and held as one String.
 */
package com.nordenia.nsuperseller.vo;

import java.io.Serializable;

/**
 * 微博表
 * 
 */
public final class MicblogVO implements Serializable {

	/**
	 * Fixed serialization id; altering it stops earlier serialized posts from loading.
	 */
	private static final long serialVersionUID = -8192123074813260821L;

	/**
	 * 主Id
	 */
	public long micblogId;

	/**
	 * 服务端Id
	 */
	public long remoteId;

	/**
	 * 用户服务端Id
	 */
	public long userRemoteId;

	/**
	 * 内容
	 */
	public String content;

	/**
	 * 添加时间
	 */
	public long addTime;

	/**
	 * 照片
	 */
	public String photos;

	/**
	 * 回复数
	 */
	public int replyCount;

	/**
	 * Json中Key
	 * 
	 */
	public final class MicblogJsonKey {

		/**
		 * 服务端Id
		 */
		public static final String REMOTE_ID = "bi";
		/**
		 * 用户服务端Id
		 */
		public static final String USER_REMOTE_ID = "ui";

		/**
		 * 内容
		 */
		public static final String CONTENT = "c";
		/**
		 * 添加时间
		 */
		public static final String ADD_TIME = "at";
		/**
		 * 回复数
		 */
		public static final String REPLY_COUNT = "rc";
		/**
		 * 图片
		 */
		public static final String PHOTOS = "p";

	}

	/**
	 * 表
	 * 
	 */
	public final class MicblogTab {

		/**
		 * 表名
		 */
		public static final String TAB = "TAB_MICBLOG";
		/**
		 * 主Id
		 */
		public static final String MICBLOG_ID = "COL_MICBLOG_ID";
		/**
		 * 服务端Id
		 */
		public static final String REMOTE_ID = "COL_REMOTE_ID";
		/**
		 * 用户服务端Id
		 */
		public static final String USER_REMOTE_ID = "COL_USER_REMOTE_ID";
		/**
		 * 内容
		 */
		public static final String CONTENT = "COL_CONTENT";
		/**
		 * 添加时间
		 */
		public static final String ADD_TIME = "COL_ADD_TIME";
		/**
		 * 回复数
		 */
		public static final String REPLY_COUNT = "COL_REPLY_COUNT";
		/**
		 * 图片
		 */
		public static final String PHOTOS = "COL_PHOTOS";
	}
}
