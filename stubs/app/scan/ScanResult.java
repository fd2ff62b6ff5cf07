// Stand-in for a piece of the closed AMap location SDK (its Bluetooth scan service), which no registry here serves.
package app.scan;

import android.bluetooth.BluetoothDevice;

/** Told of each Bluetooth device a discovery finds, with its signal level (dBm). */
public interface ScanResult {
    void onDeviceFound(BluetoothDevice device, int rssi);
}
