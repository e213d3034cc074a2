/*
 * Read-only serializable contract for feed items, implemented by DailyTO and MicblogTO: poster,
 * time, text, full and thumbnail photo lists with a count, location, reply count and server ids.
 */
package com.nordenia.nsuperseller.to;

import java.io.Serializable;
import java.util.ArrayList;

public interface PopularOneable extends Serializable {

	public String getHeadName();
	public String getName();
	public long getTime();
	public String getContent();
	public ArrayList<String> getPhotosUrl();
	public ArrayList<String> getThumbPhotosUrl();
	public String getLocation();
	public int getReplyCount();
	public long getVoRemoteId();
	public int getPhotoCount();
	public long getUserRemoteId();
}
