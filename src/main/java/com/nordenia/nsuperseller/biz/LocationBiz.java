/*
 * Holds the latest address and coordinates reported by the location proxy for other code to read.
 * Creating the singleton starts updates from the lbs provider, with 1000 and 10 as the time and
 * distance arguments, and onLocationChanged(AMapLocation) stores each fix. The getters return the
 * last stored values, which are 0 and null before the first fix arrives. release stops updates,
 * destroys the proxy and clears the singleton, so the next getInstance call builds a new instance
 * and restarts updates.
 */
package com.nordenia.nsuperseller.biz;

import android.content.ContentResolver;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.nordenia.nsuperseller.utils.StringUtils;

public final class LocationBiz extends BaseBiz implements AMapLocationListener {

    private static LocationBiz biz;
    private static ContentResolver resolver;
    private LocationManagerProxy locationManagerProxy;
    private String locationDesc;
    private double lat, lng;

    public static BaseBiz getInstance(Context ctx) {

        return getInstanceLocationBiz(ctx);
    }

    private LocationBiz(Context ctx) {

        super(ctx);
        resolver = ctx.getContentResolver();

        locationManagerProxy = LocationManagerProxy.getInstance(ctx);
        locationManagerProxy.requestLocationData("lbs", 1000, 10, this);
    }

    public static synchronized LocationBiz getInstanceLocationBiz(Context ctx) {

        if (biz == null) {
            biz = new LocationBiz(ctx);
        }

        return biz;
    }

    public void release() {

        locationManagerProxy.removeUpdates(this);
        locationManagerProxy.destroy();
        // Clearing biz lets getInstanceLocationBiz create a fresh instance with a new proxy.
        biz = null;
    }

    /**
     * The plain Location callbacks are empty; only the AMapLocation overload records data.
     */
    public void onLocationChanged(Location location) {

    }

    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    public void onProviderEnabled(String provider) {

    }

    public void onProviderDisabled(String provider) {

    }

    /**
     * The address is always replaced, even by an empty one, but the coordinates change only when
     * the address is non-empty. getLat and getLng can therefore hold an older fix while
     * getLocationDesc is empty.
     */
    public void onLocationChanged(AMapLocation aLocation) {

        locationDesc = aLocation.getAddress();

        if (StringUtils.isNotEmpty(locationDesc)) {
            lat = aLocation.getLatitude();
            lng = aLocation.getLongitude();
        }
    }

    public double getLat() {

        return lat;
    }

    public double getLng() {

        return lng;
    }

    public String getLocationDesc() {
        return locationDesc;
    }

}
