// Stand-in for a piece of the closed AMap location SDK (its system broadcast receivers: one class
// whose kind says which), which no registry here serves. It lives beside the code because it
// names the engine's classes.
package app.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import app.hardware.BleProvider;
import app.hardware.SystemLocationState;
import app.hardware.WifiProvider;

/**
 * Kind 6: Bluetooth switched off or on for a BleProvider (its known devices are dropped when it
 * goes off); kind 7: the system state changes a SystemLocationState listens to, passed on as
 * their flag bit; kind 8: Wi-Fi scan results for a WifiProvider.
 */
public final class NetworkCallback extends BroadcastReceiver {
    public final Object provider;
    public final int kind;

    public NetworkCallback(Object provider, int kind) {
        this.provider = provider;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return;
        }
        switch (kind) {
            case 6:
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                        && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    ((BleProvider) provider).devices.clear();
                }
                return;
            case 7: {
                int flag = stateFlag(action);
                if (flag != 0) {
                    SystemLocationState.scheduleUpdate((SystemLocationState) provider, flag);
                }
                return;
            }
            default: {
                WifiProvider wifi = (WifiProvider) provider;
                if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action) && wifi.callback != null) {
                    boolean updated = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, true);
                    wifi.callback.onWifiScanResults(wifi.getScanResults2(), !updated);
                }
            }
        }
    }

    /** The state flag bit of a broadcast (see SystemLocationState.registerStateCallback). */
    static int stateFlag(String action) {
        switch (action) {
            case "android.location.PROVIDERS_CHANGED":
            case "android.location.MODE_CHANGED":
                return 1;
            case "android.intent.action.AIRPLANE_MODE":
                return 2;
            case "android.net.conn.CONNECTIVITY_CHANGE":
                return 4;
            case "android.net.wifi.WIFI_STATE_CHANGED":
            case "android.net.wifi.action.REQUEST_SCAN_ALWAYS_AVAILABLE":
                return 8;
            case "android.net.wifi.STATE_CHANGE":
                return 16;
            case "android.intent.action.SCREEN_OFF":
            case "android.intent.action.SCREEN_ON":
                return 32;
            case "android.intent.action.ACTION_SHUTDOWN":
                return 64;
            case "android.bluetooth.adapter.action.STATE_CHANGED":
                return 256;
            default:
                return 0;
        }
    }
}
