/*
 * Holds one message: local and server ids, a type, the sender's and receiver's server ids, text
 * content and an add time. TYPE_ALL, TYPE_PERSON and TYPE_GROUP give the audience. The SYS_TYPE_
 * codes cover Weixin group events in the 10s and approval events in the 20s. SYS_TYPE_WEIXIN and
 * TYPE_ALL are both 0, so a stored 0 matches either, and a switch cannot list both as case labels.
 * MessageJsonKey and MessageTab name the JSON keys and TAB_MESSAGE columns for the same six
 * values.
 */
package com.nordenia.nsuperseller.vo;

import java.io.Serializable;

/**
 * 消息表
 * 
 */
public final class MessageVO implements Serializable {

	/**
	 * Must stay unchanged for messages serialized earlier to load; a new value breaks
	 * deserialization of old forms.
	 */
	private static final long serialVersionUID = -5475258239238226514L;

	/**
	 * 主Id
	 */
	public long messageId;

	/**
	 * 服务端Id
	 */
	public long remoteId;

	/**
	 * 类型
	 */
	public int type;
	/**
	 * 类型:微信消息
	 */
	public final static int SYS_TYPE_WEIXIN = 0;
	/**
	 * 类型:所有人
	 */
	public final static int TYPE_ALL = 0;
	/**
	 * 类型:个人
	 */
	public final static int TYPE_PERSON = 1;
	/**
	 * 类型:群
	 */
	public final static int TYPE_GROUP = 2;
	/**
	 * 类型:增加微信群成员
	 */
	public final static int SYS_TYPE_ADD_WEIXIN_GROUP_MEMBER = 11;
	/**
	 * 类型:删除微信群成员
	 */
	public final static int SYS_TYPE_REMOVE_WEIXIN_GROUP_MEMBER = 12;
	/**
	 * 类型:退出微信群
	 */
	public final static int SYS_TYPE_EXIT_WEIXIN_GROUP = 13;
	/**
	 * 类型:删除微信群
	 */
	public final static int SYS_TYPE_DEL_WEIXIN_GROUP = 14;
	/**
	 * 类型:创建微信群
	 */
	public final static int SYS_TYPE_CREATE_WEIXIN_GROUP = 10;
	/**
	 * 类型:修改微信群标题
	 */
	public final static int SYS_TYPE_UPDATE_WEIXIN_GROUP_TITLE = 15;

	/**
	 * 类型:有来自于您的审批
	 */
	public final static int SYS_TYPE_SUBMIT_APPROVE = 20;
	/**
	 * 类型:您审批被打回
	 */
	public final static int SYS_TYPE_BACK_DRAFT = 21;
	/**
	 * 类型:您的一个已处理的审批被处理
	 */
	public final static int SYS_TYPE_HANDLE_APPROVE = 22;
	/**
	 * 提交者Id
	 */
	public long submitterRemoteId;

	/**
	 * 接受者Id
	 */
	public long receiverRemoteId;

	/**
	 * 内容
	 */
	public String content;

	/**
	 * 添加时间
	 */
	public long addTime;

	/**
	 * Json中Key
	 * 
	 */
	public final class MessageJsonKey {

		/**
		 * 服务端Id
		 */
		public static final String REMOTE_ID = "mi";
		/**
		 * 类型
		 */
		public static final String TYPE = "t";
		/**
		 * 提交者Id
		 */
		public static final String SUBMITTER_REMOTE_ID = "ui";
		/**
		 * 接受者Id
		 */
		public static final String RECEIVER_REMOTE_ID = "ti";
		/**
		 * 内容
		 */
		public static final String CONTENT = "c";
		/**
		 * 添加时间
		 */
		public static final String ADD_TIME = "at";

	}

	/**
	 * 表
	 * 
	 */
	public final class MessageTab {

		/**
		 * 表名
		 */
		public static final String TAB = "TAB_MESSAGE";
		/**
		 * 主Id
		 */
		public static final String MESSAGE_ID = "COL_MESSAGE_ID";
		/**
		 * 服务端Id
		 */
		public static final String REMOTE_ID = "COL_REMOTE_ID";
		/**
		 * 类型
		 */
		public static final String TYPE = "COL_TYPE";
		/**
		 * 提交者Id
		 */
		public static final String SUBMITTER_REMOTE_ID = "COL_SUBMITTER_REMOTE_ID";
		/**
		 * 接受者Id
		 */
		public static final String RECEIVER_REMOTE_ID = "COL_RECEIVER_REMOTE_ID";
		/**
		 * 内容
		 */
		public static final String CONTENT = "COL_CONTENT";
		/**
		 * 添加时间
		 */
		public static final String ADD_TIME = "COL_ADD_TIME";

	}
}
