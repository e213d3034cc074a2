/*
 * Stand-in for the AMap search SDK (its server can't be reached from here): a point by latitude
 * and longitude.
 */
package com.amap.api.services.core;

public class LatLonPoint {

	private final double latitude, longitude;

	public LatLonPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
