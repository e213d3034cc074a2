/*
 * Serializable approval draft holding a title, body text, and lists of photo and attachment
 * strings.
 */
package com.nordenia.nsuperseller.to;

import java.io.Serializable;
import java.util.List;

public final class ApproveDraftTO implements Serializable{
	
	private static final long serialVersionUID = -2207816534924680953L;
	public String title;
	public String content;
	public List<String> photoList;
	public List<String> attachPathList;
	
}
