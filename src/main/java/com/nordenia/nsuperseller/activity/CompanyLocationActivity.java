/*
 * Shows a map for viewing or picking a customer location. With extra_markable set it acts as a
 * picker: after each pan the camera centre is reverse-geocoded, the address is shown in descTV,
 * and the nav button returns the centre coordinates and that address as the activity result.
 * Otherwise the button recentres the map on the passed coordinates or, when none were passed, on
 * the device's first location fix. Location updates are requested in onResume and stopped in
 * onPause, and the MapView is driven by the matching activity lifecycle callbacks.
 */
package com.nordenia.nsuperseller.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.nordenia.nsuperseller.R;
import com.nordenia.nsuperseller.fragment.OneBtnNavFragment;

import java.util.List;

public final class CompanyLocationActivity extends BaseContentActivity
		implements AMapLocationListener, GeocodeSearch.OnGeocodeSearchListener {

	private TextView descTV;
	private MapView mapView;
	private FragmentManager fragmentManager;

	private AMap aMap;
	private LocationManagerProxy locationManagerProxy;
	private AMapLocation location;
	private GeocodeSearch geocoderSearch;

	/**
	 * Coordinates passed in by the caller; both hold the widened Integer.MAX_VALUE when absent,
	 * and comparisons against that same constant detect it.
	 */
	private double fromLat;
	private double fromLng;
	private boolean markable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_location);

		// The MapView gets onCreate with the saved state; onResume, onPause, onSaveInstanceState
		// and onDestroy below forward the rest of its lifecycle.
		mapView.onCreate(savedInstanceState);

		// Integer.MAX_VALUE marks a missing coordinate
		Intent intent = getIntent();
		fromLat = intent.getDoubleExtra("extra_latitude", Integer.MAX_VALUE);
		fromLng = intent.getDoubleExtra("extra_longitude", Integer.MAX_VALUE);
		markable = intent.getBooleanExtra("extra_markable", false);

		OneBtnNavFragment navFragment = new OneBtnNavFragment();
		if (markable) {
			navFragment.setBtnTextId(R.string.mark);
			descTV.setVisibility(View.VISIBLE);
		} else {
			navFragment.setBtnTextId(R.string.customer_location);
			descTV.setVisibility(View.GONE);
		}
		navFragment
				.setOnOpClickListener(new OneBtnNavFragment.OnOpClickListener() {
					@Override
					public void onClick() {
						if (markable) {
							// The picker returns the camera centre, not the device fix; the
							// address is whatever the last geocode wrote into descTV.
							CameraPosition postion = aMap.getCameraPosition();
							Intent intent = new Intent();
							intent.putExtra("extra_latitude",
									postion.target.latitude);
							intent.putExtra("extra_longitude",
									postion.target.longitude);
							intent.putExtra("extra_address", descTV.getText()
									.toString());
							setResult(RESULT_OK, intent);
							finish();
						} else {
							LatLng latlng;
							// Only the latitude is checked here, whereas onLocationChanged checks
							// both coordinates.
							if (fromLat != Integer.MAX_VALUE) {
								latlng = new LatLng(fromLat, fromLng);
							} else {
								latlng = new LatLng(location.getLatitude(),
										location.getLongitude());
							}
							new CameraUpdateFactory();
							CameraUpdate paramNewCameraPosition = CameraUpdateFactory
									.newLatLngZoom(latlng, 18);
							aMap.moveCamera(paramNewCameraPosition);
						}
					}
				});

		fragmentManager = getFragmentManager();
		FragmentTransaction transcation = fragmentManager
				.beginTransaction();
		transcation.replace(R.id.frame_title_container, navFragment);
		transcation.commit();

		// When a pan or zoom ends, the new centre is reverse-geocoded within 50 metres and
		// onRegeocodeSearched updates descTV, in view mode as well as picker mode.
		aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
			@Override
			public void onCameraChangeFinish(CameraPosition cameraPosition) {
				LatLonPoint centerPoint = new LatLonPoint(
						cameraPosition.target.latitude,
						cameraPosition.target.longitude);
				RegeocodeQuery query = new RegeocodeQuery(centerPoint, 50,
						"autonavi");
				geocoderSearch.getFromLocationAsyn(query);
			}

			@Override
			public void onCameraChange(CameraPosition cameraPosition) {

			}
		});

		// Results of both geocode kinds come back to this activity's callbacks below.
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);
	}

	@Override
	protected void findAndInitViews() {
		mapView = (MapView) findViewById(R.id.mapview_map);
		aMap = mapView.getMap();
		descTV = (TextView) findViewById(R.id.tv_desc);
	}

	@Override
	protected void onResume() {
		super.onResume();

		mapView.onResume();

		// A new proxy is taken on each resume because onPause destroys the previous one; updates
		// come from the "lbs" provider at most every 1000 ms and 10 metres.
		locationManagerProxy = LocationManagerProxy.getInstance(ctx);
		locationManagerProxy.requestLocationData("lbs", 1000, 10, this);
	}

	@Override
	protected void onPause() {

		// This listener is removed before the proxy is destroyed.
		locationManagerProxy.removeUpdates(this);
		locationManagerProxy.destroy();
		mapView.onPause();

		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		// Only the first fix is kept; later fixes do not move the camera, so a user who has panned
		// is not pulled back.
		if (this.location == null) {
			this.location = location;

			CameraUpdate paramNewCameraPosition;
			LatLonPoint centerPoint;
			RegeocodeQuery query;
			LatLng latlng;
			// Passed coordinates take precedence over the device location, and the same point is
			// used for the camera and the first address lookup, with a 10-metre radius.
			if (fromLat != Integer.MAX_VALUE && fromLng != Integer.MAX_VALUE) {
				latlng = new LatLng(fromLat, fromLng);
				new CameraUpdateFactory();
				paramNewCameraPosition = CameraUpdateFactory.newLatLngZoom(
						latlng, 18);
				aMap.moveCamera(paramNewCameraPosition);

				centerPoint = new LatLonPoint(fromLat, fromLng);
				query = new RegeocodeQuery(centerPoint, 10, "autonavi");
				geocoderSearch.getFromLocationAsyn(query);
			} else {
				latlng = new LatLng(location.getLatitude(),
						location.getLongitude());
				new CameraUpdateFactory();
				paramNewCameraPosition = CameraUpdateFactory.newLatLngZoom(
						latlng, 18);
				aMap.moveCamera(paramNewCameraPosition);

				centerPoint = new LatLonPoint(location.getLatitude(),
						location.getLongitude());
				query = new RegeocodeQuery(centerPoint, 10, "autonavi");
				geocoderSearch.getFromLocationAsyn(query);
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int resultCode) {
		// Code 0 is handled as success and the first address in the list is shown.
		if (resultCode == 0) {
			if (result != null && result.getGeocodeAddressList() != null
					&& result.getGeocodeAddressList().size() > 0) {
				List<GeocodeAddress> addressList = result
						.getGeocodeAddressList();
				GeocodeAddress geocodeAddress = addressList.get(0);
				descTV.setText(geocodeAddress.getFormatAddress());

				// The address view becomes visible only in picker mode; in view mode it stays
				// gone.
				if (descTV.getVisibility() == View.GONE && markable) {
					descTV.setVisibility(View.VISIBLE);
				}
			} else {
				toastMessage(R.string.no_result);
			}
		} else if (resultCode == 27) {
			toastMessage(R.string.error_network);
		} else if (resultCode == 32) {
			toastMessage(R.string.error_key);
		} else {
			toastMessage(R.string.error_unkown);
		}
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int resultCode) {
		if (resultCode == 0) {
			// With code 0 but no address, the previous text stays and no message is shown.
			if (result != null && result.getRegeocodeAddress() != null) {
				RegeocodeAddress regeocodeAddress = result
						.getRegeocodeAddress();
				descTV.setText(regeocodeAddress.getFormatAddress());

				if (descTV.getVisibility() == View.GONE && markable) {
					descTV.setVisibility(View.VISIBLE);
				}
			}
		} else if (resultCode == 27) {
			toastMessage(R.string.error_network);
		} else if (resultCode == 32) {
			toastMessage(R.string.error_key);
		} else {
			toastMessage(R.string.error_unkown);
		}
	}
}
