/*
 * Holds one user's profile: local and server ids, the company id and name, a group, a username and
 * nickname, head image names, a phone number and a pinyin name. It also holds a deleted flag and
 * monthly and yearly goals and performance. group takes GROUP_SUPER_ADMIN, 0, or GROUP_NORMAL, 10,
 * and these int constants compare with the long field by widening. isDel equal to DEL, 1, marks a
 * removed user. The goal and performance figures have TAB_USER columns but no JSON key, and
 * thumbHeadName has neither.
 */
package com.nordenia.nsuperseller.vo;

import com.nordenia.nsuperseller.utils.StringUtils;

import java.io.Serializable;

/**
 * 用户表
 * 
 */
public final class UserVO implements Serializable {

	/**
	 * Fixed serialization id; changing it makes user objects serialized before the change
	 * unreadable.
	 */
	private static final long serialVersionUID = 2184233953428895484L;
	/**
	 * 主Id
	 */
	public long userId;
	/**
	 * 服务端Id
	 */
	public long remoteId;
	/**
	 * 公司Id
	 */
	public long companyRemoteId;
	/**
	 * 用户组
	 */
	public long group;
	/**
	 * 用户名
	 */
	public String username;
	/**
	 * 昵称
	 */
	public String nickname;
	/**
	 * 头像
	 */
	public String headName;
	/**
	 * 电话号码
	 */
	public String phoneNum;
	/**
	 * 是否删除
	 */
	public int isDel;
	/**
	 * 无效
	 */
	public static final int DEL = 1;
	/**
	 * 超级管理员
	 */
	public static final int GROUP_SUPER_ADMIN = 0;
	/**
	 * 正常授权
	 */
	public static final int GROUP_NORMAL = 10;
	/**
	 * 公司名称
	 */
	public String companyName;
	/**
	 * 拼音
	 */
	public String namePY;
	/**
	 * 头像缩略图
	 */
	public String thumbHeadName;
	/**
	 * 按月目标
	 */
	public double monthGoal;
	/**
	 * 按年目标
	 */
	public double yearGoal;
	/**
	 * 按月业绩
	 */
	public double monthPerformance;
	/**
	 * 按年业绩
	 */
	public double yearPerformance;

	/**
	 * Display name: returns nickname when StringUtils.isNotEmpty accepts it, otherwise falls back
	 * to username. With nickname "abc" and username "u01" it returns "abc". With an empty nickname
	 * it returns "u01".
	 */
	public String getName() {
		if (StringUtils.isNotEmpty(nickname)) {
			return nickname;
		} else {
			// username is returned without any check, so it is null if the field was never set.
			return username;
		}
	}

	/**
	 * Json中Key
	 * 
	 */
	public final class UserJsonKey {

		/**
		 * 服务端Id
		 */
		public static final String REMOTE_ID = "ui";
		/**
		 * 组
		 */
		public static final String GROUP = "g";
		/**
		 * 用户名
		 */
		public static final String USERNAME = "un";
		/**
		 * 是否删除
		 */
		public static final String IS_DEL = "id";
		/**
		 * 昵称
		 */
		public static final String NICKNAME = "nn";
		/**
		 * 头像
		 */
		public static final String HEAD_NAME = "p";
		/**
		 * 电话号码
		 */
		public static final String PHONE_NUM = "t";
		/**
		 * 公司Id
		 */
		public static final String COMPANY_REMOTE_ID = "coi";
		/**
		 * 公司名称
		 */
		public static final String COMPANY_NAME = "com";
		/**
		 * 拼音
		 */
		public static final String NAME_PY = "py";
	}

	/**
	 * 表
	 * 
	 */
	public final class UserTab {
		/**
		 * 表名
		 */
		public static final String TAB = "TAB_USER";
		/**
		 * 主Id
		 */
		public static final String USER_ID = "COL_USER_ID";
		/**
		 * 服务端Id
		 */
		public static final String REMOTE_ID = "COL_REMOTE_ID";
		/**
		 * 公司Id
		 */
		public static final String COMPANY_REMOTE_ID = "COL_COMPANY_REMOTE_ID";
		/**
		 * 公司名称
		 */
		public static final String COMPANY_NAME = "COL_COMPANY_NAME";
		/**
		 * 用户组
		 */
		public static final String GROUP = "COL_GROUP";
		/**
		 * 用户名
		 */
		public static final String USERNAME = "COL_USERNAME";
		/**
		 * 昵称
		 */
		public static final String NICKNAME = "COL_NICKNAME";
		/**
		 * 头像
		 */
		public static final String HEAD_NAME = "COL_HEAD_NAME";
		/**
		 * 电话号码
		 */
		public static final String PHONE_NUM = "COL_PHONE_NUM";
		/**
		 * 拼音
		 */
		public static final String NAME_PY = "COL_NAME_PY";
		/**
		 * 是否删除
		 */
		public static final String IS_DEL = "COL_IS_DEL";
		/**
		 * 按月目标
		 */
		public static final String MONTH_GOAL = "COL_MONTH_GOAL";
		/**
		 * 按年目标
		 */
		public static final String YEAR_GOAL = "COL_YEAR_GOAL";
		/**
		 * 按月业绩
		 */
		public static final String MONTH_PERFORMANCE = "COL_MONTH_PERFORMANCE";
		/**
		 * 按年业绩
		 */
		public static final String YEAR_PERFORMANCE = "COL_YEAR_PERFORMANCE";

	}
}
