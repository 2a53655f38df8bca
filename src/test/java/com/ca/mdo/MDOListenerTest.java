/*
 * Robolectric tests that drive the SDK through activity starts and stops and through shadow system
 * services, then check the session's events, the registered receivers and network callbacks, and
 * MDOListener's stored state. setUp resets MDOListener's static fields before calling initialize,
 * so each test starts from a new session with both location providers off. foreground starts a new
 * activity, background stops the most recent one, and events picks out one event type's values in
 * order.
 */
package com.ca.mdo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

@RunWith(RobolectricTestRunner.class)
public class MDOListenerTest {

    private Application app;
    private ActivityController<Activity> activity;
    private ShadowConnectivityManager connectivity;
    private ShadowLocationManager location;

    @Before
    public void setUp() {
        // MDOListener's state is static and outlives each test's Application.
        MDOListener.LocationPermissionPrevStatus = false;
        MDOListener.LocationProviderPrevStatus = false;
        MDOListener.cellularAdapterPrevStatus = false;
        MDOListener.wifiAdapterPrevStatus = false;
        MDOListener.AppBatteryOptimizationEnabled = false;
        MDOListener.AppBackgroundRestrictionMode = 0;
        MDOListener.isPowerSaveModeOn = false;
        // With no network recorded, the first active network a callback reports counts as a
        // change.
        CAMobileDevOps.CURRENT_NETWORK_TYPE = -1;

        app = RuntimeEnvironment.getApplication();
        connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        location = shadowOf(app.getSystemService(LocationManager.class));
        // With both providers off, isProviderEnabled starts false, which matches the reset
        // LocationProviderPrevStatus.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // This comes after the resets, because initialize opens the session that the assertions
        // read.
        CAMobileDevOps.initialize(app);
    }

    private void foreground() {
        // Starting the activity fires onActivityStarted, which raises AppMode's count.
        activity = Robolectric.buildActivity(Activity.class).create().start();
    }

    private void background() {
        // This stops only the controller built last. A test that starts two activities must keep
        // the first controller to stop it.
        activity.stop();
    }

    private List<Map<String, Object>> events(String type) {
        return CAMobileDevOps.getSessionManager().getEvents().stream()
                .filter(event -> event.type.equals(type)).map(event -> event.values).collect(Collectors.toList());
    }

    private void eachNetworkCallback(Consumer<ConnectivityManager.NetworkCallback> call) {
        // Calling the registered callbacks directly stands in for network changes on the device.
        connectivity.getNetworkCallbacks().forEach(call);
    }

    private int receivers(String action) {
        return shadowOf(app).getReceiversForIntent(new Intent(action)).size();
    }

    @Test
    public void startBringsAppToForegroundUntilLastActivityStops() {
        assertTrue(CAMobileDevOps.getSessionManager().mIsSessionOpen);
        // Nothing watches the network before an activity starts.
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());

        foreground();
        assertEquals(3, connectivity.getNetworkCallbacks().size());

        ActivityController<Activity> first = activity;
        // The count goes 1 → 2 → 1, so the app never reaches the background and the callbacks stay
        // registered.
        foreground();
        first.stop();
        assertEquals(3, connectivity.getNetworkCallbacks().size());
    }

    @Test
    public void foregroundRegistersEveryWatcher() {
        foreground();

        assertEquals(3, connectivity.getNetworkCallbacks().size());
        // A phone state listener is registered on the TelephonyManager.
        assertNotNull(shadowOf(app.getSystemService(TelephonyManager.class)).getListener());
        assertEquals(1, receivers(Intent.ACTION_BATTERY_CHANGED));
        assertEquals(1, receivers(BluetoothAdapter.ACTION_STATE_CHANGED));
        assertEquals(1, receivers(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    @Test
    public void backgroundUnregistersEveryWatcherAndStoresLocationState() {
        foreground();
        // These changes are made while in the foreground. The asserts below show that background
        // stores them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        background();

        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
        assertEquals(0, receivers(Intent.ACTION_BATTERY_CHANGED));
        assertEquals(0, receivers(BluetoothAdapter.ACTION_STATE_CHANGED));
        assertEquals(0, receivers(LocationManager.PROVIDERS_CHANGED_ACTION));
        // A signal change after background records nothing, because the phone listener is gone.
        SignalStrength signalStrength = SignalStrengthBuilder.newBuilder().build();
        shadowOf(app.getSystemService(TelephonyManager.class)).setSignalStrength(signalStrength);
        assertTrue(events("SIGNAL_STRENGTH").isEmpty());
        // Coarse permission alone and the network provider alone each count as true.
        assertTrue(MDOListener.LocationPermissionPrevStatus);
        assertTrue(MDOListener.LocationProviderPrevStatus);
    }

    @Test
    public void locationChangesMadeInBackgroundAreReportedOnForeground() {
        foreground();
        background();
        // A permission change sends the combined event, and the provider comparison is skipped.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        foreground();
        // A single combined event carries both new values.
        assertEquals(List.of(Map.of("permissionGranted", true, "enabled", true)), events("LOCATION_PERMISSION_AND_ADAPTER"));
        assertTrue(events("LOCATION_ADAPTER").isEmpty());

        background();
        // Only the provider changes this time, so the separate adapter event is sent and the
        // combined count stays at 1.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        foreground();
        assertEquals(List.of(Map.of("enabled", false)), events("LOCATION_ADAPTER"));
        assertEquals(1, events("LOCATION_PERMISSION_AND_ADAPTER").size());
    }

    @Test
    public void locationChangesMadeInBackgroundAreDroppedWithoutOpenSession() {
        foreground();
        background();
        // With the session marked closed, the location events are not recorded, but the battery
        // optimization event still is.
        CAMobileDevOps.getSessionManager().mIsSessionOpen = false;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        foreground();

        assertTrue(events("LOCATION_PERMISSION_AND_ADAPTER").isEmpty());
        assertTrue(events("LOCATION_ADAPTER").isEmpty());
        assertEquals(1, events("BATTERY_OPTIMIZATION").size());
    }

    @Test
    public void batteryOptimizationEventOnlyWhenStateChanged() {
        foreground();
        background();
        // The second foreground sees the same power state, so no second event is sent.
        foreground();
        assertEquals(1, events("BATTERY_OPTIMIZATION").size());

        background();
        // Turning power-save on makes the next foreground's comparison differ, which sends a
        // second event.
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        foreground();
        assertEquals(2, events("BATTERY_OPTIMIZATION").size());
        assertEquals(true, events("BATTERY_OPTIMIZATION").get(1).get("powerSaveModeOn"));
        assertTrue(MDOListener.isPowerSaveModeOn);

        // force=true records a third event with nothing changed.
        CAMobileDevOps.sendBatteryOptimizationEvent(app, true);
        assertEquals(3, events("BATTERY_OPTIMIZATION").size());
    }

    @Test
    public void activeNetworkTypeChangeSendsSignalStrengthEvent() {
        foreground();
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        eachNetworkCallback(callback -> callback.onAvailable(ShadowNetwork.newInstance(1)));
        // The second onAvailable finds the same network type, so only one SIGNAL_STRENGTH event is
        // recorded.
        eachNetworkCallback(callback -> callback.onAvailable(ShadowNetwork.newInstance(1)));
        assertEquals(ConnectivityManager.TYPE_WIFI, CAMobileDevOps.CURRENT_NETWORK_TYPE);
        assertEquals(1, events("SIGNAL_STRENGTH").size());
        // The Wi-Fi branch adds the level read from the Wi-Fi connection.
        assertTrue(events("SIGNAL_STRENGTH").get(0).containsKey("level"));

        // With no active network the type becomes -1, and the event carries only networkType.
        connectivity.setActiveNetworkInfo(null);
        eachNetworkCallback(callback -> callback.onLost(ShadowNetwork.newInstance(1)));
        assertEquals(-1, CAMobileDevOps.CURRENT_NETWORK_TYPE);
        assertEquals(Map.of("networkType", -1), events("SIGNAL_STRENGTH").get(1));
    }

    @Test
    public void adapterUpIsSentOncePerChangeAndDownOnEachLoss() {
        foreground();

        // Every call reaches all three callbacks, and both the Wi-Fi and the cellular events
        // follow the same pattern.
        eachNetworkCallback(callback -> callback.onAvailable(ShadowNetwork.newInstance(1)));
        eachNetworkCallback(callback -> callback.onAvailable(ShadowNetwork.newInstance(1)));
        eachNetworkCallback(callback -> callback.onLost(ShadowNetwork.newInstance(1)));
        eachNetworkCallback(callback -> callback.onLost(ShadowNetwork.newInstance(1)));

        // The repeated onAvailable adds no second up event, but each onLost adds a down event.
        List<Map<String, Boolean>> upThenTwoDowns = List.of(Map.of("up", true), Map.of("up", false), Map.of("up", false));
        assertEquals(upThenTwoDowns, events("WIFI_ADAPTER"));
        assertEquals(upThenTwoDowns, events("CELLULAR_ADAPTER"));
    }

    @Test
    public void adapterLostInBackgroundIsReportedUpAfterForeground() {
        foreground();
        eachNetworkCallback(callback -> callback.onAvailable(ShadowNetwork.newInstance(1)));
        background();
        // The adapters go off in background, where no callback hears it, and come back in foreground.
        foreground();
        eachNetworkCallback(callback -> callback.onAvailable(ShadowNetwork.newInstance(1)));

        // A second up event is expected with no loss heard in between, so the stored up state does
        // not survive a background and foreground cycle.
        assertEquals(List.of(Map.of("up", true), Map.of("up", true)), events("WIFI_ADAPTER"));
        assertEquals(List.of(Map.of("up", true), Map.of("up", true)), events("CELLULAR_ADAPTER"));
    }

    @Test
    public void phoneSignalStrengthChangeIsStoredAndSent() {
        foreground();
        SignalStrength signalStrength = SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(List.of(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-80).build())).build();

        shadowOf(app.getSystemService(TelephonyManager.class)).setSignalStrength(signalStrength);

        assertEquals(signalStrength, CAMobileDevOps.getmAppDeviceData().getRawMobileSignalStrength());
        // The phone listener path records TYPE_MOBILE even though no active network was set.
        assertEquals(List.of(Map.of("networkType", ConnectivityManager.TYPE_MOBILE, "level", 4)), events("SIGNAL_STRENGTH"));
    }

    @Test
    public void batteryBluetoothAndLocationBroadcastsSendEvents() {
        foreground();

        // Level 30 of scale 200 is expected to arrive as 15 percent, with charging true.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
                .putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // STATE_TURNING_OFF is sent between ON and OFF and is expected to record nothing.
        for (int state : new int[] {BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF}) {
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Idling the main looper delivers the queued broadcasts and the provider change before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(Map.of("level", 15, "charging", true)), events("BATTERY"));
        assertEquals(List.of(Map.of("on", true), Map.of("on", false)), events("BLUETOOTH_ADAPTER"));
        assertEquals(List.of(Map.of("enabled", true)), events("LOCATION_ADAPTER"));
    }

    @Test
    public void cellularAndWifiRegisterNothingWithoutAppContext() {
        // With no context, both register methods are expected to fail, log an error under the SDK
        // tag and register no callback.
        MDOListener.appCtx = null;

        MDOListener.registerCellularChangeReceiver();
        MDOListener.registerWifiChangeReceiver();

        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
        List<String> errors = ShadowLog.getLogsForTag("CAMobileDevOps").stream()
                .filter(log -> log.type == android.util.Log.ERROR).map(log -> log.msg).collect(Collectors.toList());
        // The messages must appear in this order, cellular first, matching the call order above.
        assertEquals(List.of("Cellular registerNetworkReceiver caught exception.", "Wifi registerNetworkReceiver caught exception."), errors);
    }
}
