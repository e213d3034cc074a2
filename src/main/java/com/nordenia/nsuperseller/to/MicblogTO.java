/*
 * Serializable PopularOneable feed entry like DailyTO, but without a location field. It holds the
 * poster's head name and name, a time, text, full and thumbnail photo lists, a reply count, and
 * the item and user server ids. Setters store values unchanged and getters return them.
 * getLocation returns a constant instead of a field, and getPhotoCount is derived from the full
 * photo list.
 */
package com.nordenia.nsuperseller.to;

import java.util.ArrayList;

public final class MicblogTO implements PopularOneable{

	private static final long serialVersionUID = 5156599131093075083L;
	private String headName;
	private String name;
	private long time;
	private String content;
	/**
	 * The setter keeps the caller's list reference, so outside changes to that list show through
	 * getPhotosUrl.
	 */
	private ArrayList<String> photosUrl;
	private ArrayList<String> thumbPhotosUrl;
	private int replyCount;
	private long voRemoteId;
	private long userRemoteId;
	
	@Override
	public String getHeadName() {
		return headName;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public long getTime() {
		return time;
	}

	@Override
	public String getContent() {
		return content;
	}
	@Override
	public java.util.ArrayList<String> getPhotosUrl() {
		return photosUrl;
	}
	public java.util.ArrayList<String> getThumbPhotosUrl() {
		return thumbPhotosUrl;
	}
	@Override
	public String getLocation() {
		return "";
	}

	@Override
	public int getReplyCount() {
		return replyCount;
	}
	@Override
	public long getVoRemoteId() {
		return voRemoteId;
	}
	@Override
	public int getPhotoCount() {
		return photosUrl.size();
	}
	@Override
	public long getUserRemoteId() {
		return userRemoteId;
	}
	public void setHeadName(String headName) {
		this.headName = headName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Keeps the reference as given, without copying.
	 */
	public void setPhotosUrl(ArrayList<String> photosUrl) {
		this.photosUrl = photosUrl;
	}
	public void setThumbPhotosUrl(ArrayList<String> thumbPhotosUrl) {
		this.thumbPhotosUrl = thumbPhotosUrl;
	}
	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}
	public void setVoRemoteId(long voRemoteId) {
		this.voRemoteId = voRemoteId;
	}
	public void setUserRemoteId(long userRemoteId) {
		this.userRemoteId = userRemoteId;
	}
}
