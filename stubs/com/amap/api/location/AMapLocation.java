/*
 * Stand-in for the AMap location SDK (not served): a fix of android.location.LocationManager with
 * its address, which is also in the extras under "desc".
 */
package com.amap.api.location;

import android.location.Location;
import android.os.Bundle;

public class AMapLocation extends Location {

	private final String address;

	AMapLocation(Location location, String address) {
		super(location);
		this.address = address;
		Bundle extras = location.getExtras() != null ? new Bundle(location.getExtras()) : new Bundle();
		extras.putString("desc", address);
		setExtras(extras);
	}

	public String getAddress() {
		return address;
	}
}
