/*
 * Serializable contract for items exposing a head name, title name and server id.
 */
package com.nordenia.nsuperseller.to;

import java.io.Serializable;

public interface HeadAndTitleable extends Serializable{


	public String getHeadName();
	public String getTitleName();
	public long getVoRemoteId();
}
