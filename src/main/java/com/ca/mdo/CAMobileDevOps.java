/*
 * Holds the SDK's shared state and event senders. initialize sets the application context first,
 * then the location tracker, device data and a new open session. Only then does it hook activity
 * lifecycle callbacks, so that events sent once the app reaches the foreground land in an open
 * session. Every sender writes through the static sessionManager, so calling one before initialize
 * throws a NullPointerException.
 */
package com.ca.mdo;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.SignalStrength;

/**
 * The SDK's static face: the start, the shared state and the event senders. Every event is
 * recorded in the session that {@link #getSessionManager()} holds.
 */
public class CAMobileDevOps {

    /**
     * Read by AppDeviceData's location receiver and by
     * sendLocationPermissionAndAdapterStatusEvent.
     */
    static MDOLocationTracker locationTracker;
    /**
     * ConnectivityManager type of the active network, -1 when there is none.
     */
    static int CURRENT_NETWORK_TYPE = -1;

    private static AppDeviceData mAppDeviceData;
    private static MDOSessionManager sessionManager;

    /**
     * Starts the SDK from the app's Application.onCreate: opens a session and watches the
     * device while the app is in the foreground.
     */
    public static void initialize(Application application) {
        // Set first because MDOLocationTracker.isPermissionGranted and the receiver helpers read
        // this static context.
        MDOListener.appCtx = application.getApplicationContext();
        locationTracker = new MDOLocationTracker(MDOListener.appCtx);
        mAppDeviceData = new AppDeviceData();
        // Each initialize replaces the session manager, so events recorded before it are no longer
        // reachable through getSessionManager.
        sessionManager = new MDOSessionManager();
        sessionManager.openSession();
        application.registerActivityLifecycleCallbacks(new AppMode(MDOListener.appCtx, new MDOListener()));
    }

    public static MDOSessionManager getSessionManager() {
        return sessionManager;
    }

    static AppDeviceData getmAppDeviceData() {
        return mAppDeviceData;
    }

    static void sendWifiOrCellularAdapterStateChangeEvents(boolean isWifi, boolean isUp) {
        // One sender covers both adapters. For example, (true, false) records WIFI_ADAPTER with
        // {up=false}.
        sessionManager.addEvent(isWifi ? "WIFI_ADAPTER" : "CELLULAR_ADAPTER", "up", isUp);
    }

    static void sendLocationAdapterStateChangeEvents(boolean enabled) {
        sessionManager.addEvent("LOCATION_ADAPTER", "enabled", enabled);
    }

    static void sendLocationPermissionAndAdapterStatusEvent() {
        sessionManager.addEvent("LOCATION_PERMISSION_AND_ADAPTER", "permissionGranted", MDOLocationTracker.isPermissionGranted(),
                "enabled", locationTracker.isProviderEnabled());
    }

    /**
     * Reads the app's battery optimization, background restriction and power-save state into
     * MDOListener's fields; sends the event when one of them changed, or always when force is true.
     */
    static void sendBatteryOptimizationEvent(Context ctx, boolean force) {
        PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Battery optimization is on when the app is not on the ignore list.
        boolean optimizationEnabled = !powerManager.isIgnoringBatteryOptimizations(ctx.getPackageName());
        int restrictionMode = connMgr.getRestrictBackgroundStatus();
        boolean powerSaveModeOn = powerManager.isPowerSaveMode();

        // The first call compares against whatever MDOListener's fields start with.
        boolean changed = optimizationEnabled != MDOListener.AppBatteryOptimizationEnabled
                || restrictionMode != MDOListener.AppBackgroundRestrictionMode
                || powerSaveModeOn != MDOListener.isPowerSaveModeOn;
        // The readings are stored even when no event is sent, so the next call compares against
        // the latest state.
        MDOListener.AppBatteryOptimizationEnabled = optimizationEnabled;
        MDOListener.AppBackgroundRestrictionMode = restrictionMode;
        MDOListener.isPowerSaveModeOn = powerSaveModeOn;
        // For example, power-save going from off to on makes changed true. force=true sends the
        // current state even when nothing changed.
        if (force || changed) {
            sessionManager.addEvent("BATTERY_OPTIMIZATION", "optimizationEnabled", optimizationEnabled,
                    "backgroundRestrictionMode", restrictionMode, "powerSaveModeOn", powerSaveModeOn);
        }
    }

    /**
     * Records the signal level of the given ConnectivityManager network type: the last stored
     * mobile signal for TYPE_MOBILE, the Wi-Fi level read through ctx for TYPE_WIFI, and no level
     * for any other type.
     */
    static void generateSignalStrengthEvents(int networkType, Context ctx) {
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            SignalStrength signalStrength = mAppDeviceData.getRawMobileSignalStrength();
            // The event carries a null level when the phone listener has not stored a signal yet.
            sessionManager.addEvent("SIGNAL_STRENGTH", "networkType", networkType, "level", signalStrength == null ? null : signalStrength.getLevel());
        } else if (networkType == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // calculateSignalLevel maps the RSSI of the current connection into 5 levels, 0 to 4.
            sessionManager.addEvent("SIGNAL_STRENGTH", "networkType", networkType, "level", WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 5));
        } else {
            // Every other type falls through here, including -1 for no network, which records
            // {networkType=-1}.
            sessionManager.addEvent("SIGNAL_STRENGTH", "networkType", networkType);
        }
    }
}
