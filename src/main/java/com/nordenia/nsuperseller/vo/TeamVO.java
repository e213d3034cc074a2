/*
 * Holds one team: a local row id, a server id and a name. TeamJsonKey names the JSON keys and
 * TeamTab the TAB_TEAM columns. The server id is keyed "di", the same string UserTeamRelativeVO
 * uses for its team id.
 */
package com.nordenia.nsuperseller.vo;

import java.io.Serializable;

/**
 * 团队表
 * 
 */
public final class TeamVO implements Serializable {

	/**
	 * Fixed serialization id for team records.
	 */
	private static final long serialVersionUID = 3171262908917916244L;

	/**
	 * 主Id
	 */
	public long teamId;

	/**
	 * 服务端Id
	 */
	public long remoteId;

	/**
	 * 团队名称
	 */
	public String teamName;

	/**
	 * Json中Key
	 * 
	 */
	public final class TeamJsonKey {

		/**
		 * 团队服务端Id
		 */
		public static final String REMOTE_ID = "di";
		/**
		 * 名称
		 */
		public static final String NAME = "n";
	}

	/**
	 * 表
	 * 
	 */
	public final class TeamTab {

		/**
		 * 表名
		 */
		public static final String TAB = "TAB_TEAM";
		/**
		 * 主Id
		 */
		public static final String TEAM_ID = "COL_TEAM_ID";
		/**
		 * 团队服务端Id
		 */
		public static final String REMOTE_ID = "COL_REMOTE_ID";
		/**
		 * 团队名称
		 */
		public static final String TEAM_NAME = "COL_TEAM_NAME";
	}
}
