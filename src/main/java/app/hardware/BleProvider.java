// Stand-in for a piece of the closed AMap location SDK (its Bluetooth scan service), which no
// registry here serves.
package app.hardware;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import app.ble.BleScanner;
import app.ble.ScanRequest;
import app.engine.TaggedHolder;
import app.media.worker.LooperHolder;
import app.receivers.NetworkCallback;
import app.scan.ScanResult;
import app.system.SystemServices;
import com.google.crypto.tink.shaded.protobuf.r0_2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs classic Bluetooth discovery while requests want it; found devices are kept by address and
 * passed to the result listeners. kind is the indoor config's "ble_str" mode.
 */
public final class BleProvider implements BleScanner {
    public String kind;
    public ConcurrentHashMap<String, BluetoothDevice> devices;
    public CopyOnWriteArrayList<ScanRequest> pendingScans;
    public final CopyOnWriteArrayList<ScanResult> resultListeners = new CopyOnWriteArrayList<>();
    public BleReceiver receiver;
    public NetworkCallback networkCallback;
    public TaggedHolder scheduler;
    private boolean receiverRegistered;

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public synchronized boolean canHandleScan(ScanRequest request, LooperHolder looperHolder) {
        pendingScans.addIfAbsent(request);
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !isReady()) {
            return false;
        }
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            ((Context) r0_2.k).registerReceiver(receiver, filter);
            ((Context) r0_2.k).registerReceiver(networkCallback, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            receiverRegistered = true;
        }
        return adapter.isDiscovering() || adapter.startDiscovery();
    }

    @Override
    public boolean canHandleResult(ScanResult listener, LooperHolder looperHolder) {
        return resultListeners.addIfAbsent(listener);
    }

    @Override
    public boolean isScanning() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && isReady() && adapter.isDiscovering();
    }

    @Override
    public boolean isAccepted(ScanResult listener) {
        return resultListeners.remove(listener);
    }

    @Override
    public synchronized boolean shouldScan(ScanRequest request) {
        pendingScans.remove(request);
        if (pendingScans.isEmpty() && receiverRegistered) {
            BluetoothAdapter adapter = adapter();
            if (adapter != null && isReady()) {
                adapter.cancelDiscovery();
            }
            ((Context) r0_2.k).unregisterReceiver(receiver);
            ((Context) r0_2.k).unregisterReceiver(networkCallback);
            receiverRegistered = false;
        }
        return true;
    }

    @Override
    public boolean isEnabled() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public boolean isReady() {
        return Build.VERSION.SDK_INT >= 31
                ? SystemServices.hasPermission("android.permission.BLUETOOTH_SCAN")
                : SystemServices.hasPermission("android.permission.BLUETOOTH_ADMIN");
    }

    /** One device found by the running discovery. */
    public void onDeviceFound(BluetoothDevice device, int rssi) {
        devices.put(device.getAddress(), device);
        for (ScanResult listener : resultListeners) {
            listener.onDeviceFound(device, rssi);
        }
    }

    /** The discovery ended: the requests get what it found. */
    public void onDiscoveryFinished() {
        Map<String, BluetoothDevice> found = new HashMap<>(devices);
        for (ScanRequest request : pendingScans) {
            request.onScanFinished(found);
        }
    }
}
