/*
 * Turns battery, Bluetooth adapter and location provider broadcasts into session events, and keeps
 * the last mobile SignalStrength for CAMobileDevOps to read. The three receivers are static and
 * registered on MDOListener.appCtx. Each register method first unregisters the receiver it held,
 * so there is at most one receiver per action. The register and unregister helpers return the
 * value to store back in the field, so the field is null whenever nothing is registered, including
 * after a failed registration.
 */
package com.ca.mdo;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.telephony.SignalStrength;

/**
 * Device state that the SDK watches: the battery, Bluetooth and location adapter receivers, and
 * the last mobile signal strength reported by the phone listener.
 */
class AppDeviceData {

    private static BroadcastReceiver batteryReceiver = null;
    private static BroadcastReceiver bluetoothAdapterReceiver = null;
    private static BroadcastReceiver locationAdapterReceiver = null;

    /**
     * Null until the first setRawMobileSignalStrength call. While it is null,
     * generateSignalStrengthEvents sends a mobile event whose level is null.
     */
    private SignalStrength rawMobileSignalStrength = null;

    void setRawMobileSignalStrength(SignalStrength signalStrength) {
        rawMobileSignalStrength = signalStrength;
    }

    SignalStrength getRawMobileSignalStrength() {
        return rawMobileSignalStrength;
    }

    static void registerBatteryReceiver() {
        // Dropping the old receiver first keeps a repeated foreground from adding a second battery
        // receiver, which would record every broadcast twice.
        unRegisterBatteryReceiver();
        batteryReceiver = register(Intent.ACTION_BATTERY_CHANGED, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery counts as charging, not only the charging status.
                boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
                // The level becomes a percentage with integer division, for example level 30 and
                // scale 200 give 30 * 100 / 200 = 15. A missing or zero scale gives -1 rather than
                // dividing by zero.
                CAMobileDevOps.getSessionManager().addEvent("BATTERY", "level", scale > 0 ? level * 100 / scale : -1, "charging", charging);
            }
        });
    }

    static void unRegisterBatteryReceiver() {
        batteryReceiver = unRegister(batteryReceiver);
    }

    static void registerBluetoothAdapterReceiver() {
        unRegisterBluetoothAdapterReceiver();
        bluetoothAdapterReceiver = register(BluetoothAdapter.ACTION_STATE_CHANGED, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The turning-on and turning-off states in between are not reported.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // A broadcast without EXTRA_STATE reads as BluetoothAdapter.ERROR and sends
                // nothing.
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    CAMobileDevOps.getSessionManager().addEvent("BLUETOOTH_ADAPTER", "on", state == BluetoothAdapter.STATE_ON);
                }
            }
        });
    }

    static void unRegisterBluetoothAdapterReceiver() {
        bluetoothAdapterReceiver = unRegister(bluetoothAdapterReceiver);
    }

    static void registerLocationAdapterReceiver() {
        unRegisterLocationAdapterReceiver();
        locationAdapterReceiver = register(LocationManager.PROVIDERS_CHANGED_ACTION, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The intent is not read. Both providers are read again, so a change to either one
                // sends the combined state, which can repeat the last value sent.
                CAMobileDevOps.sendLocationAdapterStateChangeEvents(CAMobileDevOps.locationTracker.isProviderEnabled());
            }
        });
    }

    static void unRegisterLocationAdapterReceiver() {
        locationAdapterReceiver = unRegister(locationAdapterReceiver);
    }

    private static BroadcastReceiver register(String action, BroadcastReceiver receiver) {
        try {
            // Any failure here, such as a null appCtx, is logged and the field gets null, so a
            // later unregister skips it.
            MDOListener.appCtx.registerReceiver(receiver, new IntentFilter(action));
            return receiver;
        } catch (Exception ex) {
            CALog.e("registerReceiver caught exception for " + action, ex);
            return null;
        }
    }

    // Returns null, which the caller stores, so a second unregister is a no-op.
    private static BroadcastReceiver unRegister(BroadcastReceiver receiver) {
        try {
            if (receiver != null) {
                MDOListener.appCtx.unregisterReceiver(receiver);
            }
        } catch (Exception ex) {
            CALog.e("unregisterReceiver caught exception.", ex);
        }
        return null;
    }
}
