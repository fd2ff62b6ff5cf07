/*
 * Exposes BleScanner as one shared INSTANCE that forwards every call to a BleProvider built on
 * first use by LazySingleton.getInstance. createInstance gives the provider concurrent collections
 * for devices and pending scans, a receiver and a network callback bound to it, a kind string read
 * from CloudConfig, and a scheduler, and then returns it.
 */
package app.sensor;

import app.receivers.NetworkCallback;

import android.content.IntentFilter;

import app.hardware.BleProvider;
import app.hardware.BleReceiver;
import app.media.worker.LooperHolder;
import com.google.crypto.tink.shaded.protobuf.r0_2;

import app.ble.BleScanner;
import app.ble.ScanRequest;
import app.scan.ScanResult;

import config.CloudConfig;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class BleHolder extends LazySingleton implements BleScanner {
    public static final BleHolder INSTANCE = new BleHolder();

    @Override public final boolean canHandleScan(ScanRequest scanRequest, LooperHolder looperHolder) {
        // Each forwarding method builds the provider on its first call; the cast throws
        // ClassCastException if the built object does not implement BleScanner.
        return ((BleScanner) getInstance()).canHandleScan(scanRequest, looperHolder);
    }

    @Override public final boolean canHandleResult(ScanResult scanResult, LooperHolder looperHolder) {
        return ((BleScanner) getInstance()).canHandleResult(scanResult, looperHolder);
    }

    @Override public final boolean isScanning() {
        return ((BleScanner) getInstance()).isScanning();
    }

    @Override public final boolean isAccepted(ScanResult scanResult) {
        return ((BleScanner) getInstance()).isAccepted(scanResult);
    }

    @Override public final Object createInstance() {
        BleProvider provider = new BleProvider();
        provider.kind = "mix";
        // ConcurrentHashMap and CopyOnWriteArrayList allow access from several threads without
        // outside locking; CopyOnWriteArrayList copies its array on each write, so adds are costly
        // and iteration is cheap.
        provider.devices = new ConcurrentHashMap<>();
        provider.pendingScans = new CopyOnWriteArrayList<>();
        IntentFilter intentFilter = new IntentFilter();
        provider.receiver = new BleReceiver(provider);
        provider.networkCallback = new NetworkCallback(provider, 6);
        // If indoorconfig is missing, an empty JSONObject is used, and optString returns mix when
        // ble_str is absent, so kind is mix in both cases.
        provider.kind = CloudConfig.store.getJson("indoorconfig", 
            new JSONObject()).optString("ble_str", "mix");
        intentFilter.addAction("android.bluetooth.device.action.FOUND");
        intentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
        intentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
        provider.scheduler = r0_2.c.a(r0_2.j, null);
        return provider;
    }

    @Override public final boolean shouldScan(ScanRequest scanRequest) {
        return ((BleScanner) getInstance()).shouldScan(scanRequest);
    }
    @Override public final boolean isEnabled() {
        return ((BleScanner) getInstance()).isEnabled();
    }
    @Override public final boolean isReady() {
        return ((BleScanner) getInstance()).isReady();
    }
}
