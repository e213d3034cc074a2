/*
 * Serializable timeline entry: creator and company ids, text, log time and type, company name,
 * location, thumbnail and photo lists.
 */
package com.nordenia.nsuperseller.to;

import java.io.Serializable;
import java.util.ArrayList;

public final class TimeLineTO implements Serializable{

	public long creatorRemoteId;
	public long companyRemoteId;
	private static final long serialVersionUID = -760364575833302815L;
	public String content;
	public long logTime;
	public int logType;
	public String companyName;
	public String location;
	public ArrayList<String> thumbList;
	public ArrayList<String> photoList;
	
	
	/**
	 * photoList must be set first; a null list throws.
	 */
	public int getPhotoCount(){
		return photoList.size();
	}
}
