/*
 * Serializable record of one trip: contract time span, visited company and user ids, destination,
 * remark, fee and the check-in logs attached to it.
 */
package com.nordenia.nsuperseller.to;

import java.io.Serializable;
import java.util.ArrayList;

public final class TravelTO implements Serializable{

	private static final long serialVersionUID = -2614106307824951897L;
	/** 对应服务器的唯一id */
	public long remoteId;
	/** 合同起始时间*/
	public long startTime;
	/** 合同终止时间 */
	public long endTime;
	/** 随访企业*/
	public String companyName;
	/** 随访企业id*/
	public long companyRemoteId;
	/** 随访用户id*/
	public long userRemoteId;
	/** 签到地点*/
	public String destination;
	/** 备注*/
	public String remark;
	/** 差旅费用*/
	public double fee;
	
	/**
	 * Stays null until a list is assigned.
	 */
	public ArrayList<CheckInLogTO> checkInLogs;
}
