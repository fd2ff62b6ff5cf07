/*
 * Exposes WifiSource as one shared INSTANCE that forwards every call to a WifiProvider built on
 * first use through LazySingleton.getInstance. createInstance only attaches a NetworkCallback as
 * the provider's receiver; scanning, scan results, Wi-Fi state and standard all come from the
 * provider.
 */
package app.sensor;

import app.receivers.NetworkCallback;

import app.hardware.WifiProvider;
import app.media.worker.LooperHolder;

import wifisource.ScanCallback;
import wifisource.WifiSource;

import wifidata.WifiInfoData;

import java.util.List;

public final class ListHolder extends LazySingleton implements WifiSource {
    public static final ListHolder INSTANCE = new ListHolder();

    @Override public final int getWifiStandard() {
        return ((WifiSource) getInstance()).getWifiStandard();
    }
    /**
     * Registering and unregistering both reach the same provider object, so a callback registered
     * here can later be removed through unregisterScanReceiver.
     */
    @Override public final boolean registerScanReceiver(ScanCallback scanCallback, LooperHolder looperHolder) {
        return ((WifiSource) getInstance()).registerScanReceiver(scanCallback, looperHolder);
    }
    @Override public final boolean isWifiEnabled2() {
        return ((WifiSource) getInstance()).isWifiEnabled2();
    }
    @Override public final WifiInfoData getWifiInfo() {
        return ((WifiSource) getInstance()).getWifiInfo();
    }
    @Override public final List getScanResults2() {
        return ((WifiSource) getInstance()).getScanResults2();
    }
    @Override public final boolean unregisterScanReceiver(ScanCallback scanCallback) {
        return ((WifiSource) getInstance()).unregisterScanReceiver(scanCallback);
    }
    @Override public final boolean isScanAlwaysAvailable2() {
        return ((WifiSource) getInstance()).isScanAlwaysAvailable2();
    }

    /**
     * Runs once per process under the LazySingleton lock, so the receiver is bound to the one
     * provider that every other call here uses.
     */
    @Override public final Object createInstance() {
        WifiProvider provider = new WifiProvider();
        provider.receiver = new NetworkCallback(provider, 8);
        return provider;
    }

    @Override public final boolean startWifiScan() {
        return ((WifiSource) getInstance()).startWifiScan();
    }
}
