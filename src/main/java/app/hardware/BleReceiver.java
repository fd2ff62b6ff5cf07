// Stand-in for a piece of the closed AMap location SDK (its Bluetooth scan service), which no
// registry here serves.
package app.hardware;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Passes the running discovery's found devices and its end to the BleProvider. */
public final class BleReceiver extends BroadcastReceiver {
    public final BleProvider provider;

    public BleReceiver(BleProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                provider.onDeviceFound(device, intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            provider.onDiscoveryFinished();
        }
    }
}
