/*
 * Links one contact to one opportunity by their server ids, with a local row id. The field is
 * named contactRemoteId, while its JSON key "ei" and column COL_EMPLOYE_REMOTE_ID are named for an
 * employee, so mapping code must pair those names by hand.
 */
package com.nordenia.nsuperseller.vo;

import java.io.Serializable;

/**
 * 商机-员工关联表
 * 
 */
public final class OpportunityEmployeRelativeVO implements Serializable {

	/**
	 * Fixed serialization id for this link record.
	 */
	private static final long serialVersionUID = 8451762439008564734L;

	/**
	 * 主键
	 */
	public long relativeId;

	/**
	 * 联系人服务端Id
	 */
	public long contactRemoteId;

	/**
	 * 商机服务端Id
	 */
	public long opportunityRemoteId;

	/**
	 * Json中Key
	 * 
	 */
	public final class OpportunityEmployeRelativeJsonKey {

		/**
		 * 联系人服务端ID
		 */
		public final static String EMPLOYE_REMOTE_ID = "ei";
		/**
		 * 商机服务端ID
		 */
		public final static String OPPORTUNITY_REMOTE_ID = "oi";

	}

	/**
	 * 表
	 * 
	 */
	public final class OpportunityEmployeRelativeTab {

		/**
		 * 表名
		 */
		public final static String TAB = "TAB_OPPORTUNITY_EMPLOYE_RELATIVE";
		/**
		 * 主键
		 */
		public final static String RELATIVE_ID = "COL_RELATIVE_ID";
		/**
		 * 联系人服务端ID
		 */
		public final static String EMPLOYE_REMOTE_ID = "COL_EMPLOYE_REMOTE_ID";
		/**
		 * 商机表服务端ID
		 */
		public final static String OPPORTUNITY_REMOTE_ID = "COL_OPPORTUNITY_REMOTE_ID";

	}
}
