/*
 * Stand-in for the AMap search SDK (its server can't be reached from here): reverse geocoding
 * answers every query with the point's coordinates as the address text, through the listener on
 * the main thread, with result code 0 (success).
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public class GeocodeSearch {

	public interface OnGeocodeSearchListener {

		void onRegeocodeSearched(RegeocodeResult result, int resultCode);

		void onGeocodeSearched(GeocodeResult result, int resultCode);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context ctx) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationAsyn(RegeocodeQuery query) {
		final String address = String.format(Locale.US, "%.6f, %.6f",
				query.point.getLatitude(), query.point.getLongitude());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onRegeocodeSearched(new RegeocodeResult(new RegeocodeAddress(address)), 0);
			}
		});
	}
}
