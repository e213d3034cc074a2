/*
 * Stand-in for the AMap location SDK (not served): LocationManagerProxy of the old API, handing on
 * to android.location.LocationManager. The address of a fix is the first address line that
 * android.location.Geocoder gives, or else the coordinates as text.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocationManagerProxy {

	private final Context ctx;
	private final LocationManager locationManager;
	private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();

	/** Each call gives its own proxy, which its caller destroys. */
	public static LocationManagerProxy getInstance(Context ctx) {
		return new LocationManagerProxy(ctx);
	}

	private LocationManagerProxy(Context ctx) {
		this.ctx = ctx;
		locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Fixes of provider ("lbs", AMap's mixed positioning, means the gps and network providers) go
	 * to listener on the main thread.
	 */
	public void requestLocationData(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		LocationListener forward = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new AMapLocation(location, describe(location)));
			}
		};
		listeners.put(listener, forward);
		// With "lbs" the listener gets the fixes of both system providers, each on its own, where
		// AMap hands on one stream from its own positioning.
		String[] providers = "lbs".equals(provider) ? new String[] {
				LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER } : new String[] { provider };
		for (String name : providers)
			locationManager.requestLocationUpdates(name, minTime, minDistance, forward,
					Looper.getMainLooper());
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener forward = listeners.remove(listener);
		if (forward != null)
			locationManager.removeUpdates(forward);
	}

	public void destroy() {
		for (LocationListener forward : listeners.values())
			locationManager.removeUpdates(forward);
		listeners.clear();
	}

	private String describe(Location location) {
		try {
			List<Address> addresses = new Geocoder(ctx).getFromLocation(location.getLatitude(),
					location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null)
				return addresses.get(0).getAddressLine(0);
		} catch (IOException e) {
			// no geocoder answer: the coordinates stand for the address
		}
		return String.format(Locale.US, "%.6f, %.6f", location.getLatitude(), location.getLongitude());
	}
}
