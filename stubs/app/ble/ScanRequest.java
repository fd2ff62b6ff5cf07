// Stand-in for a piece of the closed AMap location SDK (its Bluetooth scan service), which no registry here serves.
package app.ble;

import android.bluetooth.BluetoothDevice;

import java.util.Map;

/** Wants Bluetooth discovery to run; told of the devices found (by address) when a discovery ends. */
public interface ScanRequest {
    void onScanFinished(Map<String, BluetoothDevice> devices);
}
