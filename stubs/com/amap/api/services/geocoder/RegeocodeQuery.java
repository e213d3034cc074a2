/*
 * Stand-in for the AMap search SDK (its server can't be reached from here): a reverse-geocode
 * query for a point; radius and coordinate type are taken but not used.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {

	final LatLonPoint point;

	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		this.point = point;
	}
}
