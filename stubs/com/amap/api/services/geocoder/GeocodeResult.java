/*
 * Stand-in for the AMap search SDK (its server can't be reached from here): the answer to a
 * forward geocode. Only named by the listener; forward geocoding is never asked for.
 */
package com.amap.api.services.geocoder;

import java.util.List;

public class GeocodeResult {

	private List<GeocodeAddress> geocodeAddressList;

	public List<GeocodeAddress> getGeocodeAddressList() {
		return geocodeAddressList;
	}
}
