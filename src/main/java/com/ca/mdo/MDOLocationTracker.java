/*
 * Wraps the system LocationManager and answers the two location questions the SDK asks, whether
 * permission is granted and whether a provider is on.
 */
package com.ca.mdo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

/**
 * Gives the SDK the system LocationManager and the app's location permission.
 */
class MDOLocationTracker {

    public final LocationManager locationManager;

    MDOLocationTracker(Context ctx) {
        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * True when fine or coarse location is granted to the app.
     */
    static boolean isPermissionGranted() {
        // This method is static, so it uses MDOListener.appCtx, not the constructor's context. It
        // fails if that field is unset.
        return MDOListener.appCtx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || MDOListener.appCtx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The location adapter counts as enabled when either the GPS or the network provider is on.
     */
    boolean isProviderEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
