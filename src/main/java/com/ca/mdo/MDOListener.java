/*
 * Ties device-state monitoring to the app's visibility. When the app comes to the foreground it
 * registers connectivity, Wi-Fi, cellular, battery, Bluetooth, signal-strength and
 * location-adapter listeners. When it goes to the background it removes them and records location
 * permission and provider state, so the next foreground call can report changes made while nothing
 * was listening. Listener handles and last-seen statuses are static fields shared by every
 * instance. Each register method here first unregisters its earlier handle, and the callbacks
 * forward changes to CAMobileDevOps as events.
 */
package com.ca.mdo;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * {@link AppMode.Listener} interface listens for application
 * background and foreground events.
 */
class MDOListener implements AppMode.Listener {
    /**
     * Location permission state recorded by onBecameBackground; onBecameForeground compares it
     * with the current permission to detect a change made while the app was hidden.
     */
    public static boolean LocationPermissionPrevStatus = false;
    /**
     * Whether the GPS or the network location provider was enabled at the last background
     * transition; compared again on foreground.
     */
    public static boolean LocationProviderPrevStatus = false;
    /**
     * True while the cellular callback has reported an available network; updated from the
     * callback and cleared when it is unregistered.
     */
    public static boolean cellularAdapterPrevStatus = false;
    /**
     * True while the Wi-Fi callback has reported an available network; updated from the callback
     * and cleared when it is unregistered.
     */
    public static boolean wifiAdapterPrevStatus = false;
    /**
     * Context the cellular and Wi-Fi register and unregister methods use to reach
     * ConnectivityManager. It must be set before they run; otherwise the NullPointerException is
     * caught and only logged, and no callback is registered.
     */
    public static Context appCtx = null;
    public static boolean AppBatteryOptimizationEnabled;
    public static int AppBackgroundRestrictionMode;
    public static boolean isPowerSaveModeOn = false;

    /**
     * Current signal-strength listener; unregisterForPhoneSignalStrength does nothing while this
     * is null.
     */
    private static PhoneStateListener signalStrengthReceiver = null;
    /**
     * Callback that tracks the active network type across cellular and Wi-Fi; unregistering does
     * not reset it to null.
     */
    private static ConnectivityManager.NetworkCallback networkCallback = null;
    private static ConnectivityManager.NetworkCallback cellularCallback = null;
    private static ConnectivityManager.NetworkCallback wifiCallback = null;

    /**
     * Listeners are registered regardless of session state, but the location comparison and the
     * battery-optimization event run only while a session is open. The location adapter receiver
     * is registered last, after that comparison.
     */
    @Override
    public void onBecameForeground(Context ctx) {

        //Register for cellular info change.
        registerCellularChangeReceiver();

        //Register for wifi info change
        registerWifiChangeReceiver();

        //Register for n.w info changes.
        registerNetworkChangeReceiver(ctx);

        //Register for battery status changes.
        AppDeviceData.registerBatteryReceiver();

        //register the bluetooth adapter change event receiver.
        AppDeviceData.registerBluetoothAdapterReceiver();

        //Register for phone signal strength changes.
        registerForPhoneSignalStrength(ctx);

        //Report location permission or provider changes made while the app was in background.
        CALog.d("LocationProviderPrevStatus: " + LocationProviderPrevStatus + " Is provider enabled: " + (CAMobileDevOps.locationTracker.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || CAMobileDevOps.locationTracker.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)));

        // With no open session nothing is reported, and the recorded statuses stay until the next
        // background call overwrites them.
        if (CAMobileDevOps.getSessionManager().mIsSessionOpen) {
            // A permission change takes precedence: the combined permission-and-adapter event is
            // sent and the provider comparison is skipped, even if the provider also changed.
            if (LocationPermissionPrevStatus != MDOLocationTracker.isPermissionGranted()) {
                CAMobileDevOps.sendLocationPermissionAndAdapterStatusEvent();
            } else {
                // A provider counts as enabled when either GPS or network location is on. Example:
                // GPS on at background (true), both off now (false), so the change event is sent
                // with false.
                if (LocationProviderPrevStatus != (CAMobileDevOps.locationTracker.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || CAMobileDevOps.locationTracker.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                    CAMobileDevOps.sendLocationAdapterStateChangeEvents((CAMobileDevOps.locationTracker.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || CAMobileDevOps.locationTracker.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)));
                }
            }

            //Send Battery Optimization state change event when the app comes to foreground.
            CAMobileDevOps.sendBatteryOptimizationEvent(ctx, false);

        }

        //Registers for location adapter change event.
        AppDeviceData.registerLocationAdapterReceiver();
    }

    /**
     * Unregisters the same listeners that onBecameForeground registers, and records the location
     * state before the location adapter receiver is removed.
     */
    @Override
    public void onBecameBackground(final Context ctx) {

        //Unregister the cellular change receiver.
        unRegisterCellularChangeReceiver();

        //Unregister the wifi change receiver.
        unRegisterWifiChangeReceiver();

        //Unregister the n.w change receiver.
        unRegisterNetworkChangeReceiver(ctx);

        //Unregister the battery status receiver.
        AppDeviceData.unRegisterBatteryReceiver();

        //Unregister the bluetooth adapter change receiver.
        AppDeviceData.unRegisterBluetoothAdapterReceiver();

        //Unregister for getting the phone signal strength.
        unregisterForPhoneSignalStrength(ctx);

        // Recorded here so onBecameForeground can compare against it.
        LocationPermissionPrevStatus = MDOLocationTracker.isPermissionGranted();
        LocationProviderPrevStatus = (CAMobileDevOps.locationTracker.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || CAMobileDevOps.locationTracker.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));

        //Unregister location adapter change event receiver.
        AppDeviceData.unRegisterLocationAdapterReceiver();
    }

    /**
     * Listens on networks with a cellular or Wi-Fi transport. On each gain or loss it re-reads the
     * device's active network type and generates signal-strength events only when that type
     * differs from CAMobileDevOps.CURRENT_NETWORK_TYPE. Any failure is logged, and no new callback
     * is registered.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected static void registerNetworkChangeReceiver(Context ctx) {

        try {

            final ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Releases the previous callback first, so the old and new callbacks do not both
            // report the same change.
            unRegisterNetworkChangeReceiver(ctx);

            networkCallback = new ConnectivityManager.NetworkCallback() {

                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // Reads the active network rather than the one passed to the callback, so a
                    // network that appears without becoming active leaves the type unchanged and
                    // is only logged.
                    int currentActiveNetwork = _getActiveNetwork(connMgr);
                    CALog.d("@registerNetworkChangeReceiver:onAvailable currentActiveNetwork : " + currentActiveNetwork);
                    // Example: the stored type is Wi-Fi, Wi-Fi is lost and cellular remains
                    // active, so TYPE_MOBILE is returned, stored, and events are generated for it.
                    // If no network remains, -1 is stored instead.
                    if (currentActiveNetwork != CAMobileDevOps.CURRENT_NETWORK_TYPE) {
                        CAMobileDevOps.CURRENT_NETWORK_TYPE = currentActiveNetwork;
                        CAMobileDevOps.generateSignalStrengthEvents(CAMobileDevOps.CURRENT_NETWORK_TYPE, ctx);
                    } else {
                        CALog.d("@registerNetworkChangeReceiver:onAvailable no change to the active n.w : " + currentActiveNetwork);
                    }
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    int currentActiveNetwork = _getActiveNetwork(connMgr);
                    CALog.d("@registerNetworkChangeReceiver:onLost currentActiveNetwork : " + currentActiveNetwork);

                    if (currentActiveNetwork != CAMobileDevOps.CURRENT_NETWORK_TYPE) {
                        CAMobileDevOps.CURRENT_NETWORK_TYPE = currentActiveNetwork;
                        CAMobileDevOps.generateSignalStrengthEvents(CAMobileDevOps.CURRENT_NETWORK_TYPE, ctx);
                    } else {
                        CALog.d("@registerNetworkChangeReceiver:onLost no change to the active n.w : " + currentActiveNetwork);
                    }
                }

                // Returns the ConnectivityManager type of the active network, or -1 when there is
                // none, when its NetworkInfo is null, or when any call throws.
                public int _getActiveNetwork(ConnectivityManager connMgr) {
                    try {
                        CALog.d("@_getActiveNetwork Android version : " + Build.VERSION.SDK_INT);

                        // From API 23, getActiveNetwork is looked up and invoked by reflection and
                        // its NetworkInfo type is read; older versions read getActiveNetworkInfo
                        // directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            java.lang.reflect.Method _getActiveNetworkMethod = ConnectivityManager.class.
                                    getDeclaredMethod("getActiveNetwork");
                            _getActiveNetworkMethod.setAccessible(true);
                            Network activeNetwork = (Network) _getActiveNetworkMethod.invoke(connMgr);
                            CALog.d("@_getActiveNetwork activeNetwork : " + activeNetwork);
                            return activeNetwork != null && connMgr.getNetworkInfo(activeNetwork) != null ?
                                    connMgr.getNetworkInfo(activeNetwork).getType() :
                                    -1;
                        } else {
                            if (connMgr.getActiveNetworkInfo() != null) {
                                CALog.d("@_getActiveNetwork type " + connMgr.getActiveNetworkInfo().getType());
                                return connMgr.getActiveNetworkInfo().getType();
                            } else {
                                CALog.d("@_getActiveNetwork  " + connMgr.getActiveNetworkInfo());
                                return -1;
                            }
                        }
                    } catch (Exception e) {
                        CALog.e("_getActiveNetwork error retrieving _getActiveNetwork ", e);
                        return -1;
                    }
                }
            };

            // A NetworkRequest with several transport types matches a network that has any one of
            // them, so this callback hears both cellular and Wi-Fi networks.
            NetworkRequest.Builder builder = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);


            connMgr.registerNetworkCallback(builder.build(), networkCallback);

        } catch (Exception ex) {
            CALog.e("registerNetworkReceiver caught exception.", ex);
        }
    }

    /**
     * Any exception here is ignored without logging. networkCallback keeps its reference
     * afterwards, so the null check passes on later calls.
     */
    protected static void unRegisterNetworkChangeReceiver(Context ctx) {
        try {

            CALog.d("unregistering network change listener: " + networkCallback);
            if (networkCallback != null) {
                final ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                connMgr.unregisterNetworkCallback(networkCallback);
            }

        } catch (Exception ex) {
        }
    }

    /**
     * On each signal change, the raw SignalStrength is stored in device data, then events are
     * generated as TYPE_MOBILE with a null context. A previous listener is stopped first.
     */
    public static void registerForPhoneSignalStrength(Context mContext) {
        try {
            CALog.d("registerForPhoneSignalStrength.. ");

            TelephonyManager mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            unregisterForPhoneSignalStrength(mContext);
            signalStrengthReceiver = new PhoneStateListener() {

                @Override
                public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                    super.onSignalStrengthsChanged(signalStrength);

                    CAMobileDevOps.getmAppDeviceData().setRawMobileSignalStrength(signalStrength);
                    CALog.d("@onSignalStrengthsChanged " + signalStrength);
                    CALog.d("@generateSignalStrengthEvents called from PhoneSignalStrength: ");

                    // Called with TYPE_MOBILE and a null context, unlike the network callback, which
                    // passes the current type and its context.
                    CAMobileDevOps.generateSignalStrengthEvents(ConnectivityManager.TYPE_MOBILE, null);
                }
            };

            // LISTEN_SIGNAL_STRENGTHS subscribes this listener to strength changes only.
            mTelephonyManager.listen(signalStrengthReceiver, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        } catch (Exception e) {
            CALog.w("Error in getting phone Signal strength info " + e);
        }
    }

    public static void unregisterForPhoneSignalStrength(Context mContext) {
        try {
            CALog.d("unregistering Phone Signal Strength listener");
            // Nothing has been registered yet, so there is nothing to stop.
            if (signalStrengthReceiver == null) return;
            TelephonyManager mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // LISTEN_NONE stops all updates to this listener; the field keeps its reference.
            mTelephonyManager.listen(signalStrengthReceiver, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            CALog.w("Error in unregisterForPhoneSignalStrength phone Signal strength ");
        }
    }

    /**
     * Reports the cellular adapter as up once per transition and as down on every loss, with false
     * as the first argument to mark cellular. It replaces any earlier callback; failures are
     * logged.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected static void registerCellularChangeReceiver() {

        try {
            CALog.d("registerCellularChangeReceiver");
            final ConnectivityManager connMgr = (ConnectivityManager) appCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
            unRegisterCellularChangeReceiver();

            cellularCallback = new ConnectivityManager.NetworkCallback() {

                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // Example: two cellular networks come up. The first sets the flag and sends
                    // (false, true); the second finds the flag already set and sends nothing.
                    if (!cellularAdapterPrevStatus) {
                        cellularAdapterPrevStatus = true;
                        CAMobileDevOps.sendWifiOrCellularAdapterStateChangeEvents(false, true);
                    }
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    // Every loss sends a down event and clears the flag, even if another cellular
                    // network remains; the next onAvailable then reports up again.
                    cellularAdapterPrevStatus = false;
                    CAMobileDevOps.sendWifiOrCellularAdapterStateChangeEvents(false, false);
                }
            };

            // Only networks with a cellular transport reach this callback.
            NetworkRequest.Builder builder = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);

            connMgr.registerNetworkCallback(builder.build(), cellularCallback);
        } catch (Exception ex) {
            CALog.e("Cellular registerNetworkReceiver caught exception.", ex);
        }
    }

    protected static void unRegisterCellularChangeReceiver() {
        try {
            if (cellularCallback != null) {
                CALog.d("unRegisterCellularChangeReceiver");
                final ConnectivityManager connMgr = (ConnectivityManager) appCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
                connMgr.unregisterNetworkCallback(cellularCallback);
                // Clearing the handle lets later unregister calls skip the manager, and lets
                // registerCellularChangeReceiver call this before any callback exists.
                cellularCallback = null;
                // Nothing hears the adapter once unregistered, so the next callback starts unknown.
                cellularAdapterPrevStatus = false;
            }
        } catch (Exception ex) {
            CALog.e("unRegisterNetworkReceiver caught exception.", ex);
        }
    }

    /**
     * Mirrors the cellular receiver for networks with a Wi-Fi transport, passing true as the first
     * argument to mark Wi-Fi; the second argument is up or down.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected static void registerWifiChangeReceiver() {

        try {
            CALog.d("registerWifiChangeReceiver");
            final ConnectivityManager connMgr = (ConnectivityManager) appCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
            unRegisterWifiChangeReceiver();

            wifiCallback = new ConnectivityManager.NetworkCallback() {

                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // Only the first availability after a loss or unregister sends an up event.
                    if (!wifiAdapterPrevStatus) {
                        wifiAdapterPrevStatus = true;
                        CAMobileDevOps.sendWifiOrCellularAdapterStateChangeEvents(true, true);
                    }
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    // Each Wi-Fi loss sends a down event and clears the flag, so the next
                    // onAvailable reports up again.
                    wifiAdapterPrevStatus = false;
                    CAMobileDevOps.sendWifiOrCellularAdapterStateChangeEvents(true, false);
                }
            };


            NetworkRequest.Builder builder = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

            connMgr.registerNetworkCallback(builder.build(), wifiCallback);
        } catch (Exception ex) {
            CALog.e("Wifi registerNetworkReceiver caught exception.", ex);
        }
    }

    /**
     * Mirrors unRegisterCellularChangeReceiver: it unregisters, clears the handle and resets the
     * status, and does nothing when no callback exists.
     */
    protected static void unRegisterWifiChangeReceiver() {
        try {
            if (wifiCallback != null) {
                CALog.d("unRegisterWifiChangeReceiver");
                final ConnectivityManager connMgr = (ConnectivityManager) appCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
                connMgr.unregisterNetworkCallback(wifiCallback);
                wifiCallback = null;
                // Nothing hears the adapter once unregistered, so the next callback starts unknown.
                wifiAdapterPrevStatus = false;
            }
        } catch (Exception ex) {
            CALog.e("unRegisterNetworkReceiver caught exception.", ex);
        }
    }

}
