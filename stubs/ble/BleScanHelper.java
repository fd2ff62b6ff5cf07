// Stand-in for a piece of the closed AMap location SDK (its BLE scanner), which no registry here serves.
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.os.Build;

/** The adapter's LE scanner and the callback its scans report to. */
public class BleScanHelper {
    public BluetoothLeScanner leScanner;
    public ScanCallback scanCallback;

    public BleScanHelper(ScanCallback scanCallback) {
        this.scanCallback = scanCallback;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        this.leScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
    }

    public boolean isEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** LE scanning needs API 21. */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= 21;
    }
}
