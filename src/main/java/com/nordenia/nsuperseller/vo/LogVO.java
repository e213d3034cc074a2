/*
 * Holds one activity log entry: local and server ids, a type code, and the user, company, employee
 * and opportunity it concerns, each by server id. It also holds an add time, text content, photos,
 * a location and a create type. typeCode takes the LOG_TYPE_ values 0 to 7. createType takes
 * CREATE_TYPE_ values grouped by tens: 0 for none, 10 to 13 for company actions, 20 and 21 for
 * employees and 30 to 32 for opportunities. LogJsonKey and LogTab name the JSON keys and TAB_LOG
 * columns, and both add company, employee and opportunity names that have no field here.
 */
package com.nordenia.nsuperseller.vo;

import java.io.Serializable;

/**
 * 日志表
 * 
 */
public class LogVO implements Serializable {

	/**
	 * Changing this id makes log entries serialized before the change fail to deserialize. The
	 * static code constants are not part of the serialized state.
	 */
	private static final long serialVersionUID = -4961686522491333535L;

	/**
	 * 主Id
	 */
	public long logId;

	/**
	 * 服务端Id
	 */
	public long remoteId;

	/**
	 * 类型代码
	 */
	public int typeCode;
	/**
	 * 日志类型：普通
	 */
	public static final int LOG_TYPE_NORMAL = 0;
	/**
	 * 日志类型：电话
	 */
	public static final int LOG_TYPE_CALL = 1;
	/**
	 * 日志类型：短信
	 */
	public static final int LOG_TYPE_SMS = 2;
	/**
	 * 日志类型：邮件
	 */
	public static final int LOG_TYPE_EMAIL = 3;
	/**
	 * 日志类型：会议
	 */
	public static final int LOG_TYPE_MEETING = 4;
	/**
	 * 日志类型：活动
	 */
	public static final int LOG_TYPE_ACTIVITY = 5;
	/**
	 * 日志类型：饭局
	 */
	public static final int LOG_TYPE_FETE = 6;
	/**
	 * 日志类型：样品鉴定
	 */
	public static final int LOG_TYPE_SEE = 7;

	/**
	 * 用户服务端id
	 */
	public long userRemoteId;

	/**
	 * 公司服务端id
	 */
	public long companyRemoteId;
	/**
	 * 员工服务端id
	 */
	public long employeRemoteId;
	/**
	 * 商机服务端id
	 */
	public long opportunityRemoteId;
	/**
	 * 添加时间
	 */
	public long addTime;

	/**
	 * 内容
	 */
	public String content;

	/**
	 * 照片
	 */
	public String photos;

	/**
	 * 位置
	 */
	public String location;

	/**
	 * 创建类型
	 */
	public int createType;

	/**
	 * 创建类型:无
	 */
	public static final int CREATE_TYPE_NORMAL = 0;

	/**
	 * 创建类型:创建公司
	 */
	public static final int CREATE_TYPE_CREATE_COMPANY = 10;
	/**
	 * 创建类型:删除公司
	 */
	public static final int CREATE_TYPE_DEL_COMPANY = 11;
	/**
	 * 创建类型:删除负责人
	 */
	public static final int CREATE_TYPE_DEL_OWNER = 12;
	/**
	 * 创建类型:转移负责人
	 */
	public static final int CREATE_TYPE_TRANS_OWNER = 13;

	/**
	 * 创建类型:创建员工
	 */
	public static final int CREATE_TYPE_CREATE_EMPLOYE = 20;
	/**
	 * 创建类型:删除员工
	 */
	public static final int CREATE_TYPE_DEL_EMPLOYE = 21;

	/**
	 * 创建类型:创建商机
	 */
	public static final int CREATE_TYPE_CREATE_OPPORTUNITY = 30;
	/**
	 * 创建类型:删除商机
	 */
	public static final int CREATE_TYPE_DEL_OPPORTUNITY = 31;
	/**
	 * 创建类型:变更商机状态
	 */
	public static final int CREATE_TYPE_CHANGE_OPPORTUNITY_STATUS = 32;
	/**
	 * Json中Key
	 * 
	 */
	public final class LogJsonKey {

		/**
		 * 服务端Id
		 */
		public final static String REMOTE_ID = "li";
		/**
		 * 类型代码
		 */
		public final static String TYPE_CODE = "tc";
		/**
		 * 用户服务端id
		 */
		public final static String USER_REMOTE_ID = "ui";
		/**
		 * 公司服务端id
		 */
		public final static String COMPANY_REMOTE_ID = "ci";
		/**
		 * 员工服务端id
		 */
		public final static String EMPLOYE_REMOTE_ID = "ei";
		/**
		 * 商机服务端id
		 */
		public final static String OPPORTUNITY_REMOTE_ID = "oi";

		/**
		 * 添加时间
		 */
		public final static String ADD_TIME = "lt";

		/**
		 * 内容
		 */
		public final static String CONTENT = "c";
		/**
		 * 照片
		 */
		public final static String PHOTOS = "ps";
		/**
		 * 位置
		 */
		public final static String LOCATION = "l";
		/**
		 * 商机名称
		 */
		public final static String OPPORTUNITY_NAME = "ot";
		/**
		 * 公司名称
		 */
		public final static String COMPANY_NAME = "cn";
		/**
		 * 员工名称
		 */
		public final static String EMPLOYE_NAME = "en";
		/**
		 * 创建类型
		 */
		public final static String CREATE_TYPE = "ct";
	}

	/**
	 * 表
	 * 
	 */
	public final class LogTab {

		/**
		 * 表名
		 */
		public final static String TAB = "TAB_LOG";
		/**
		 * 主Id
		 */
		public final static String LOG_ID = "COL_LOG_ID";
		/**
		 * 服务端Id
		 */
		public final static String REMOTE_ID = "COL_REMOTE_ID";
		/**
		 * 类型代码
		 */
		public final static String TYPE_CODE = "COL_TYPE_CODE";
		/**
		 * 用户服务端id
		 */
		public final static String USER_REMOTE_ID = "COL_USER_REMOTE_ID";
		/**
		 * 公司服务端id
		 */
		public final static String COMPANY_REMOTE_ID = "COL_COMPANY_REMOTE_ID";
		/**
		 * 员工服务端id
		 */
		public final static String EMPLOYE_REMOTE_ID = "COL_EMPLOYE_REMOTE_ID";
		/**
		 * 商机服务端id
		 */
		public final static String OPPORTUNITY_REMOTE_ID = "COL_OPPORTUNITY_REMOTE_ID";
		/**
		 * 文字内容
		 */
		public final static String CONTENT = "COL_CONTENT";
		/**
		 * 照片
		 */
		public final static String PHOTOS = "COL_PHOTOS";
		/**
		 * 添加时间
		 */
		public final static String ADD_TIME = "COL_ADD_TIME";

		/**
		 * 位置
		 */
		public final static String LOCATION = "COL_LOCATION";
		/**
		 * 商机名称
		 */
		public final static String OPPORTUNITY_NAME = "COL_OPPORTUNITY_NAME";
		/**
		 * 公司名称
		 */
		public final static String COMPANY_NAME = "COL_COMPANY_NAME";
		/**
		 * 员工名称
		 */
		public final static String EMPLOYE_NAME = "COL_EMPLOYE_NAME";
		/**
		 * 创建类型
		 */
		public final static String CREATE_TYPE = "COL_CREATE_TYPE";
	}

}
