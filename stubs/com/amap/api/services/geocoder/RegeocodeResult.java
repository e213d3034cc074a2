/*
 * Stand-in for the AMap search SDK (its server can't be reached from here): the answer to a
 * RegeocodeQuery.
 */
package com.amap.api.services.geocoder;

public class RegeocodeResult {

	private final RegeocodeAddress regeocodeAddress;

	RegeocodeResult(RegeocodeAddress regeocodeAddress) {
		this.regeocodeAddress = regeocodeAddress;
	}

	public RegeocodeAddress getRegeocodeAddress() {
		return regeocodeAddress;
	}
}
