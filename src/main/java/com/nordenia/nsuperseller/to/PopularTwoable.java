/*
 * Read-only serializable contract for an item with poster, time, content, an integer type and
 * server id.
 */
package com.nordenia.nsuperseller.to;

import java.io.Serializable;

public interface PopularTwoable extends Serializable {

	public String getHeadName();
	public String getName();
	public long getTime();
	public String getContent();
	public int getType();
	public long getVoRemoteId();
}
