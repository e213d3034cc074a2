/*
 * Serializable check-in entry: longitude, latitude, check-in time and address text.
 */
package com.nordenia.nsuperseller.to;

import java.io.Serializable;

public final class CheckInLogTO implements Serializable{

	private static final long serialVersionUID = 9089140503590211136L;
	public double lng;
	public double lat;
	public long checkInTime;
	public String address;
}
