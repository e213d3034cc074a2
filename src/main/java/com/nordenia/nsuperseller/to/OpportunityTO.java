/*
 * Holds one opportunity's list fields, the local id beside the server id and the status id beside
 * its display name; callers fill it through setters, and being Serializable it can travel as an
 * Intent extra.
 */
package com.nordenia.nsuperseller.to;

import java.io.Serializable;

/**
 * One opportunity row for the lists. date is the balance date in seconds; money, status and names
 * stay 0 or null until set.
 */
public final class OpportunityTO implements Serializable{

	private static final long serialVersionUID = -1375403366896542143L;
	/** 本地id */
	private long voId;
	/** 对应服务器的唯一id */
	private long voRemoteId;
	private String name;
	/**
	 * A double, so summing several amounts can gather binary rounding error unless they are added
	 * through decimal arithmetic such as Arith.add.
	 */
	private double money;
	/**
	 * statusRemoteId and statusName are set independently; nothing here keeps them in step.
	 */
	private long statusRemoteId;
	private String statusName;
	private String companyName;
	private String creatorName;
	/** 结单日期，秒 */
	private long date;

	public void setVoId(long voId) {
		this.voId = voId;
	}

	public long getVoRemoteId() {
		return voRemoteId;
	}
	public void setVoRemoteId(long voRemoteId) {
		this.voRemoteId = voRemoteId;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public double getMoney() {
		return money;
	}
	public void setMoney(double money) {
		this.money = money;
	}

	public long getStatusRemoteId() {
		return statusRemoteId;
	}
	public void setStatusRemoteId(long statusRemoteId) {
		this.statusRemoteId = statusRemoteId;
	}

	public String getStatusName() {
		return statusName;
	}
	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}

	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCreatorName() {
		return creatorName;
	}
	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public long getDate() {
		return date;
	}
	public void setDate(long date) {
		this.date = date;
	}
}
