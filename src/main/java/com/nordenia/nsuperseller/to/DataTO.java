/*
 * Serializable file-or-folder entry: server and parent ids, name, suffix, add time, folder flag
 * and size.
 */
package com.nordenia.nsuperseller.to;

import java.io.Serializable;

public final class DataTO implements Serializable{

	private static final long serialVersionUID = 3421696831456482650L;
	public long remoteId;
	public long parentRemoteId;
	public String name;
	public String suffix;
	public long addTime;
	public boolean isFolder;
	public long size;
}
