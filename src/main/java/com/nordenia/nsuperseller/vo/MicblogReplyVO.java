/*
 * Holds one reply to a micblog post: local and server ids, the author's and parent's server ids,
 * text content, an add time and a reply count. MicblogReplyJsonKey and MicblogReplyTab name the
 * JSON keys and TAB_MICBLOG_REPLY columns for these values. Its keys "bi", "ui", "c", "at" and
 * "rc" are the same strings MicblogVO uses, and "pi" for the parent is the one key of its own.
 */
package com.nordenia.nsuperseller.vo;

import java.io.Serializable;

/**
 * 微博回复表
 * 
 */
public final class MicblogReplyVO implements Serializable {

	/**
	 * Fixed serialization id; altering it stops earlier serialized replies from loading.
	 */
	private static final long serialVersionUID = 4764613242606097355L;

	/**
	 * 主Id
	 */
	public long micblogReplyId;

	/**
	 * 服务端Id
	 */
	public long remoteId;

	/**
	 * 用户服务端Id
	 */
	public long userRemoteId;

	/**
	 * 父级Id
	 */
	public long parentRemoteId;

	/**
	 * 内容
	 */
	public String content;

	/**
	 * 添加时间
	 */
	public long addTime;

	/**
	 * 回复数
	 */
	public int replyCount;

	/**
	 * Json中Key
	 * 
	 */
	public final class MicblogReplyJsonKey {

		/**
		 * 服务端Id
		 */
		public static final String REMOTE_ID = "bi";
		/**
		 * 用户服务端Id
		 */
		public static final String USER_REMOTE_ID = "ui";
		/**
		 * 父级Id
		 */
		public static final String PARENT_REMOTE_ID = "pi";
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

	}

	/**
	 * 表
	 * 
	 */
	public final class MicblogReplyTab {

		/**
		 * 表名
		 */
		public static final String TAB = "TAB_MICBLOG_REPLY";
		/**
		 * 主Id
		 */
		public static final String MICBLOG_REPLY_ID = "COL_MICBLOG_REPLY_ID";
		/**
		 * 服务端Id
		 */
		public static final String REMOTE_ID = "COL_REMOTE_ID";
		/**
		 * 用户服务端Id
		 */
		public static final String USER_REMOTE_ID = "COL_USER_REMOTE_ID";
		/**
		 * 父级Id
		 */
		public static final String PARENT_REMOTE_ID = "COL_PARENT_REMOTE_ID";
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

	}
}
