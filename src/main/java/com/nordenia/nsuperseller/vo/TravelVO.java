/*
 * Holds one business trip: local and server ids, the traveller's and company's server ids, a
 * company name and a destination. It also holds start and end times as longs, a fee and a remark.
 * TravelJsonKey and TravelTab name the JSON keys and TAB_TRAVEL columns. In JSON the remark is
 * keyed "c", the destination "d" and the start and end times "sd" and "ed".
 */
package com.nordenia.nsuperseller.vo;

import java.io.Serializable;

/**
 * 出差表
 * 
 */
public class TravelVO implements Serializable {

	/**
	 * Fixed serialization id; changing it breaks loading of trips serialized earlier.
	 */
	private static final long serialVersionUID = 1794450423861689715L;

	/**
	 * 主Id
	 */
	public long travelId;

	/**
	 * 服务端Id
	 */
	public long remoteId;

	/**
	 * 用户服务端Id
	 */
	public long userRemoteId;

	/**
	 * 公司服务端Id
	 */
	public long companyRemoteId;

	/**
	 * 目的地
	 */
	public String destination;

	/**
	 * 开始时间
	 */
	public long startTime;

	/**
	 * 结束时间
	 */
	public long endTime;

	/**
	 * 费用
	 */
	public double fee;

	/**
	 * 备注
	 */
	public String remark;

	/**
	 * Company name kept beside companyRemoteId, keyed "cn" in JSON and COL_COMPANY_NAME in the
	 * table.
	 */
	public String companyName;

	/**
	 * Json中Key
	 * 
	 */
	public final class TravelJsonKey {

		/**
		 * 服务端Id
		 */
		public final static String REMOTE_ID = "ti";
		/**
		 * JSON key "l"; TravelTab has no column paired with it.
		 */
		public final static String L = "l";
		/**
		 * 用户服务端Id
		 */
		public final static String USER_REMOTE_ID = "ui";
		/**
		 * 公司服务端Id
		 */
		public final static String COMPANY_REMOTE_ID = "ci";
		/**
		 * 公司名称
		 */
		public final static String COMPANY_NAME = "cn";
		/**
		 * 目的地
		 */
		public final static String DESTINATION = "d";
		/**
		 * 开始时间
		 */
		public final static String START_TIME = "sd";
		/**
		 * 结束时间
		 */
		public final static String END_TIME = "ed";
		/**
		 * 费用
		 */
		public final static String FEE = "f";
		/**
		 * 说明
		 */
		public final static String REMARK = "c";
	}

	/**
	 * 表
	 * 
	 */
	public final class TravelTab {

		/**
		 * 表名
		 */
		public final static String TAB = "TAB_TRAVEL";
		/**
		 * 主Id
		 */
		public final static String TRAVEL_ID = "COL_TRAVEL_ID";
		/**
		 * 服务端Id
		 */
		public final static String REMOTE_ID = "COL_REMOTE_ID";
		/**
		 * 用户服务端Id
		 */
		public final static String USER_REMOTE_ID = "COL_USER_REMOTE_ID";
		/**
		 * 公司服务端Id
		 */
		public final static String COMPANY_REMOTE_ID = "COL_COMPANY_REMOTE_ID";
		/**
		 * 公司名称
		 */
		public final static String COMPANY_NAME = "COL_COMPANY_NAME";
		/**
		 * 目的地
		 */
		public final static String DESTINATION = "COL_DESTINATION";
		/**
		 * 开始时间
		 */
		public final static String START_TIME = "COL_START_TIME";
		/**
		 * 结束时间
		 */
		public final static String END_TIME = "COL_END_TIME";
		/**
		 * 费用
		 */
		public final static String FEE = "COL_FEE";
		/**
		 * 说明
		 */
		public final static String REMARK = "COL_REMARK";
	}

}
