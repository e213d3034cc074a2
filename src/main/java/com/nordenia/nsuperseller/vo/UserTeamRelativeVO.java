/*
 * Links one user to one team by server ids, with a local row id and an isManager flag.
 * UserTeamRelativeJsonKey names only the team id and the manager flag, while UserTeamRelativeTab
 * also has the user id column.
 */
package com.nordenia.nsuperseller.vo;

import java.io.Serializable;

/**
 * 用户-团队关联表
 * 
 */
public final class UserTeamRelativeVO implements Serializable {

	/**
	 * Fixed serialization id for this link record.
	 */
	private static final long serialVersionUID = -6705357255618673366L;

	/**
	 * 主Id
	 */
	public long relativeId;

	/**
	 * 用户服务端Id
	 */
	public long userRemoteId;

	/**
	 * 团队服务端Id
	 */
	public long teamRemoteId;

	/**
	 * 是否主管
	 */
	public int isManager;
	/**
	 * Values for isManager: NORMAL, 0, for a plain member and MANAGER, 1, for a team manager.
	 */
	public static int NORMAL = 0;
	public static int MANAGER = 1;

	/**
	 * Json中Key
	 * 
	 */
	public final class UserTeamRelativeJsonKey {

		/**
		 * 团队服务端Id
		 */
		public static final String TEAM_REMOTE_ID = "di";
		/**
		 * 是否主管
		 */
		public static final String IS_MANAGER = "m";

	}

	/**
	 * 表
	 * 
	 */
	public final class UserTeamRelativeTab {

		/**
		 * 表名
		 */
		public static final String TAB = "TAB_USER_TEAM_RELATIVE";

		/**
		 * 主Id
		 */
		public static final String RELATIVE_ID = "COL_RELATIVE_ID";

		/**
		 * 团队服务端Id
		 */
		public static final String TEAM_REMOTE_ID = "COL_TEAM_REMOTE_ID";

		/**
		 * 用户服务端Id
		 */
		public static final String USER_REMOTE_ID = "COL_USER_REMOTE_ID";

		/**
		 * 是否主管
		 */
		public static final String IS_MANAGER = "COL_IS_MANAGER";
	}
}
