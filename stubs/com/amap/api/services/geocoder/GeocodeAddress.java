/*
 * Stand-in for the AMap search SDK (its server can't be reached from here): a point found for an
 * address. Only named by the listener; forward geocoding is never asked for.
 */
package com.amap.api.services.geocoder;

public class GeocodeAddress {

	private String formatAddress;

	public String getFormatAddress() {
		return formatAddress;
	}
}
