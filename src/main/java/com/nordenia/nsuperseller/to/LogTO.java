/*
 * Holds one log entry as private fields filled through setters; being Serializable, it can be put
 * into a Bundle or Intent extra whole. The raw moment lives in addTime, while date, time and week
 * are separate strings that nothing here recomputes, so changing one side leaves the other as it
 * was. The two photo lists are held by reference, and getPhotoCount reads the full-size list
 * directly.
 */
package com.nordenia.nsuperseller.to;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One log row for the log lists and the timeline. addTime is in seconds; date, time and week are
 * that moment already formatted by the caller. photosUrl and thumbPhotosUrl stay null until set.
 */
public final class LogTO implements Serializable{

	private static final long serialVersionUID = -737447423749866147L;
	/**
	 * Server id of the entry itself; the other remote ids below are stored beside it and none of
	 * them is checked against the names.
	 */
	private long voRemoteId;
	private long userRemoteId;
	private long companyRemoteId;
	private long employeRemoteId;
	private long opportunityRemoteId;
	private String companyName;
	private String employeName;
	private String opportunityName;
	private String content;
	private String location;
	private int typeCode;
	private int createType;
	/**
	 * Changing this alone leaves date, time and week showing the old moment, since they are
	 * stored, not derived.
	 */
	private long addTime;
	private String date;
	private String time;
	private String week;
	/**
	 * Both lists start null and may differ in length; nothing here pairs a photo with its
	 * thumbnail.
	 */
	private ArrayList<String> photosUrl;
	private ArrayList<String> thumbPhotosUrl;

	public long getVoRemoteId() {
		return voRemoteId;
	}
	public void setVoRemoteId(long voRemoteId) {
		this.voRemoteId = voRemoteId;
	}

	public long getUserRemoteId() {
		return userRemoteId;
	}
	public void setUserRemoteId(long userRemoteId) {
		this.userRemoteId = userRemoteId;
	}

	public long getCompanyRemoteId() {
		return companyRemoteId;
	}
	public void setCompanyRemoteId(long companyRemoteId) {
		this.companyRemoteId = companyRemoteId;
	}

	public void setEmployeRemoteId(long employeRemoteId) {
		this.employeRemoteId = employeRemoteId;
	}

	public void setOpportunityRemoteId(long opportunityRemoteId) {
		this.opportunityRemoteId = opportunityRemoteId;
	}

	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getEmployeName() {
		return employeName;
	}
	public void setEmployeName(String employeName) {
		this.employeName = employeName;
	}

	public String getOpportunityName() {
		return opportunityName;
	}
	public void setOpportunityName(String opportunityName) {
		this.opportunityName = opportunityName;
	}

	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}

	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Index into the log type names (LogVO.LOG_TYPE_*).
	 */
	public int getTypeCode() {
		return typeCode;
	}
	public void setTypeCode(int typeCode) {
		this.typeCode = typeCode;
	}

	/**
	 * 0 for a log written by hand, otherwise one of LogVO.CREATE_TYPE_*.
	 */
	public int getCreateType() {
		return createType;
	}
	public void setCreateType(int createType) {
		this.createType = createType;
	}

	/**
	 * Seconds, as the server and the local store keep it.
	 */
	public long getAddTime() {
		return addTime;
	}
	public void setAddTime(long addTime) {
		this.addTime = addTime;
	}

	/** 日期，如 2015-06-01 */
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}

	/** 时间，如 09:30 */
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}

	/** 星期 */
	public String getWeek() {
		return week;
	}
	public void setWeek(String week) {
		this.week = week;
	}

	/**
	 * Answers the stored list itself, so changes a caller makes to it change this entry and the
	 * result of getPhotoCount.
	 */
	public ArrayList<String> getPhotosUrl() {
		return photosUrl;
	}
	/**
	 * Keeps the caller's list itself, not a copy.
	 */
	public void setPhotosUrl(ArrayList<String> photosUrl) {
		this.photosUrl = photosUrl;
	}

	public ArrayList<String> getThumbPhotosUrl() {
		return thumbPhotosUrl;
	}
	/**
	 * Like setPhotosUrl it keeps the caller's list, and nothing here requires it to match
	 * photosUrl in size.
	 */
	public void setThumbPhotosUrl(ArrayList<String> thumbPhotosUrl) {
		this.thumbPhotosUrl = thumbPhotosUrl;
	}

	/**
	 * photosUrl must be set first, or this throws NullPointerException.
	 */
	public int getPhotoCount() {
		// Counts the full-size photo addresses only; thumbPhotosUrl is not consulted.
		return photosUrl.size();
	}
}
