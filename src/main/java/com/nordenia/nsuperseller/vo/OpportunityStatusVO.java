/*
 * Holds one opportunity stage: local and server ids, a name, a remark, a sort position and a code.
 * The CD_ constants give the code values: 0 default, 1 new, 2 successful and 3 failed.
 * OpportunityStatusTab has a column for every field. OpportunityStatusJsonKey names only the
 * server id, name and code, so remark and sortOrder have no JSON key.
 */
package com.nordenia.nsuperseller.vo;

import java.io.Serializable;

/**
 * 商机状态表
 * 
 */
public final class OpportunityStatusVO implements Serializable {

	/**
	 * Fixed serialization id; changing it breaks loading of stages serialized before.
	 */
	private static final long serialVersionUID = 8203723139720616377L;

	/**
	 * 主Id
	 */
	public long opportunityStatusId;

	/**
	 * 服务端Id
	 */
	public long remoteId;

	/**
	 * 名称
	 */
	public String name;

	/**
	 * 描述
	 */
	public String remark;

	/**
	 * 排序
	 */
	public int sortOrder;

	/**
	 * 状态
	 */
	public int code;

	/**
	 * 默认
	 */
	public static final int CD_DEFAULT = 0;

	/**
	 * 新建
	 */
	public static final int CD_NEW = 1;

	/**
	 * 成功
	 */
	public static final int CD_SUCCESSFUL = 2;

	/**
	 * 失败
	 */
	public static final int CD_FAILURE = 3;

	/**
	 * Json中Key
	 * 
	 */
	public final class OpportunityStatusJsonKey {

		/**
		 * 服务端ID
		 */
		public final static String REMOTE_ID = "si";

		/**
		 * 名称
		 */
		public final static String NAME = "n";

		/**
		 * 状态代码
		 */
		public final static String CODE = "sc";

	}

	/**
	 * 表
	 * 
	 */
	public final class OpportunityStatusTab {

		/**
		 * 表名
		 */
		public final static String TAB = "TAB_OPPORTUNITY_STATUS";
		/**
		 * 主健
		 */
		public final static String OPPORTUNITY_STATUS_ID = "COL_OPPORTUNITY_STATUS_ID";

		/**
		 * 服务端ID
		 */
		public final static String REMOTE_ID = "COL_REMOTE_ID";

		/**
		 * 名称
		 */
		public final static String NAME = "COL_NAME";

		/**
		 * 状态代码
		 */
		public final static String CODE = "COL_CODE";

		/**
		 * 排序
		 */
		public final static String SORT_ORDER = "COL_SORT_ORDER";

		/**
		 * 备注
		 */
		public final static String REMARK = "COL_REMARK";

	}
}
