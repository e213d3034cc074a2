/*
 * Holds one sales opportunity: local and server ids, and the creator, company and status by server
 * id. It also holds a name, an expected amount, a remark and a close date stored as a long.
 * OpportunityJsonKey and OpportunityTab name the JSON keys and TAB_OPPORTUNITY columns. In JSON
 * the name is keyed "t" and the amount "em", so key strings do not follow field names. The JSON
 * keys also add a company name that has no field or column here.
 */
package com.nordenia.nsuperseller.vo;

import java.io.Serializable;

/**
 * 商机表
 * 
 */
public final class OpportunityVO implements Serializable {

	/**
	 * Fixed serialization id; any change makes opportunities serialized under the old id fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -4131707430269995275L;

	/**
	 * 主Id
	 */
	public long opportunityId;

	/**
	 * 服务端Id
	 */
	public long remoteId;

	/**
	 * 创建人服务端Id
	 */
	public long creatorRemoteId;

	/**
	 * 公司服务端Id
	 */
	public long companyRemoteId;

	/**
	 * 状态服务端Id
	 */
	public long statusRemoteId;

	/**
	 * 名称
	 */
	public String name;

	/**
	 * 期望成交金额
	 */
	public double money;

	/**
	 * 备注
	 */
	public String remark;

	/**
	 * 结单日期
	 */
	public long balanceDate;

	/**
	 * Json中Key
	 * 
	 */
	public final class OpportunityJsonKey {

		/**
		 * 服务端ID
		 */
		public final static String REMOTE_ID = "oi";

		/**
		 * 创建人服务端ID
		 */
		public final static String CREATOR_REMOTE_ID = "ui";

		/**
		 * 公司服务端ID
		 */
		public final static String COMPANY_REMOTE_ID = "ci";

		/**
		 * 状态服务端ID
		 */
		public final static String STATUS_REMOTE_ID = "si";

		/**
		 * 名称
		 */
		public final static String NAME = "t";

		/**
		 * 期望金额
		 */
		public final static String MONEY = "em";

		/**
		 * 备注
		 */
		public final static String REMARK = "r";

		/**
		 * 结单日期
		 */
		public final static String BALANCE_DATE = "ed";

		/**
		 * 公司名称
		 */
		public final static String COMPANY_NAME = "cn";

	}

	/**
	 * 表
	 * 
	 */
	public final class OpportunityTab {

		/**
		 * 表名
		 */
		public final static String TAB = "TAB_OPPORTUNITY";
		/**
		 * 主健
		 */
		public final static String OPPORTUNITY_ID = "COL_OPPORTUNITY_ID";

		/**
		 * 服务端ID
		 */
		public final static String REMOTE_ID = "COL_REMOTE_ID";

		/**
		 * 创建人服务端ID
		 */
		public final static String CREATOR_REMOTE_ID = "COL_CREATOR_REMOTE_ID";

		/**
		 * 公司服务端ID
		 */
		public final static String COMPANY_REMOTE_ID = "COL_COMPANY_REMOTE_ID";

		/**
		 * 状态服务端ID
		 */
		public final static String STATUS_REMOTE_ID = "COL_STATUS_REMOTE_ID";

		/**
		 * 名称
		 */
		public final static String NAME = "COL_NAME";

		/**
		 * 期望成交金额
		 */
		public final static String MONEY = "COL_MONEY";

		/**
		 * 备注
		 */
		public final static String REMARK = "COL_REMARK";

		/**
		 * 结单日期
		 */
		public final static String BALANCE_DATE = "COL_BALANCE_DATE";

	}
}
