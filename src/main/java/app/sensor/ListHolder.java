package app.sensor;

import app.receivers.NetworkCallback;

import app.hardware.WifiProvider;
import app.media.worker.LooperHolder;

import app.wifi.ScanCallback;
import app.wifi.WifiSource;

import app.wifidata.WifiInfoData;

import java.util.List;

/**
 * Lazily builds one WifiProvider and forwards WifiSource calls to it. createInstance must return a
 * WifiSource, or each cast throws ClassCastException.
 */
public final class ListHolder extends LazySingleton implements WifiSource {
    public static final ListHolder INSTANCE = new ListHolder();

    @Override public final int getListSize() {
        return ((WifiSource) getInstance()).getListSize();
    }
    @Override public final boolean onListItem(ScanCallback scanCallback, LooperHolder looperHolder) {
        return ((WifiSource) getInstance()).onListItem(scanCallback, looperHolder);
    }
    @Override public final boolean isListEmpty() {
        return ((WifiSource) getInstance()).isListEmpty();
    }
    @Override public final WifiInfoData getListConfig() {
        return ((WifiSource) getInstance()).getListConfig();
    }
    @Override public final List getListItems() {
        return ((WifiSource) getInstance()).getListItems();
    }
    @Override public final boolean isListItemValid(ScanCallback scanCallback) {
        return ((WifiSource) getInstance()).isListItemValid(scanCallback);
    }
    @Override public final boolean isListReady() {
        return ((WifiSource) getInstance()).isListReady();
    }

    @Override public final Object createInstance() {
        WifiProvider provider = new WifiProvider();
        // Only the receiver is assigned here. Other WifiProvider fields keep whatever its
        // constructor sets.
        provider.receiver = new NetworkCallback(provider, 8);
        return provider;
    }

    @Override public final boolean isListVisible() {
        return ((WifiSource) getInstance()).isListVisible();
    }
}
