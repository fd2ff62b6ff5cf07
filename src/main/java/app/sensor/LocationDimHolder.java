/*
 * Provides one SystemLocationState, built on first use, behind SystemStateProvider: permission
 * checks, the location switch, airplane mode, power save, screen, metered network and
 * state-callback registration all forward to it. createInstance clears both registration flags,
 * builds a Handler, and attaches an EventCallback bound to that handler and a NetworkCallback as
 * the state receiver. The five alias methods at the end call the forwarding methods, so they read
 * the same instance.
 */
package app.sensor;

import android.os.Handler;
import android.os.Looper;

import app.receivers.NetworkCallback;


import state.StateCallback;
import state.SystemStateProvider;

import app.hardware.SystemLocationState;
import app.media.worker.LooperHolder;
import com.google.crypto.tink.shaded.protobuf.r0_2;

/**
 * Lazily builds one SystemLocationState and forwards SystemStateProvider calls to it. createInstance must
 * return a SystemStateProvider for the casts to succeed.
 */
public final class LocationDimHolder extends LazySingleton implements SystemStateProvider {
    public static final LocationDimHolder INSTANCE = new LocationDimHolder();

    @Override public final boolean hasCoarseLocationPermission() {
        return ((SystemStateProvider) getInstance()).hasCoarseLocationPermission();
    }
    @Override public final int getNoValue() {
        return ((SystemStateProvider) getInstance()).getNoValue();
    }
    @Override public final boolean hasStoragePermission() {
        return ((SystemStateProvider) getInstance()).hasStoragePermission();
    }
    @Override public final boolean hasLocationPermission() {
        return ((SystemStateProvider) getInstance()).hasLocationPermission();
    }
    /**
     * Pairs with registerStateCallback below; both go to the same state object, so a callback is
     * removed from the place where it was added.
     */
    @Override public final boolean unregisterStateCallback(StateCallback dimEvent) {
        return ((SystemStateProvider) getInstance()).unregisterStateCallback(dimEvent);
    }
    @Override public final boolean isScreenInteractive() {
        return ((SystemStateProvider) getInstance()).isScreenInteractive();
    }
    @Override public final boolean hasPhoneStatePermission() {
        return ((SystemStateProvider) getInstance()).hasPhoneStatePermission();
    }

    @Override public final boolean hasBackgroundLocationPermission() {
        return ((SystemStateProvider) getInstance()).hasBackgroundLocationPermission();
    }

    @Override public final boolean isPowerSaveMode() {
        return ((SystemStateProvider) getInstance()).isPowerSaveMode();
    }

    @Override public final Object createInstance() {
        SystemLocationState state = new SystemLocationState();
        // Both flags start false, and construction registers nothing.
        state.receiverRegistered = false;
        state.observerRegistered = false;
        // Uses the looper from r0_2.j when r0_2.j is non-null and the main looper otherwise; the
        // EventCallback below is bound to this handler.
        Handler handler = new Handler(r0_2.j != null 
            ? r0_2.j.looper : Looper.getMainLooper());
        state.wifiScanObserver = new EventCallback(state, handler, 3);
        state.stateReceiver = new NetworkCallback(state, 7);
        return state;
    }

    @Override public final boolean isLocationDim() {
        return ((SystemStateProvider) getInstance()).isLocationDim();
    }
    /**
     * Like every forwarding method, this builds the state first when it does not exist yet.
     */
    @Override public final boolean registerStateCallback(StateCallback dimEvent, LooperHolder looperHolder) {
        return ((SystemStateProvider) getInstance()).registerStateCallback(dimEvent, looperHolder);
    }
    @Override public final boolean isNetworkMetered() {
        return ((SystemStateProvider) getInstance()).isNetworkMetered();
    }
    @Override public final boolean hasFineLocationPermission() {
        return ((SystemStateProvider) getInstance()).hasFineLocationPermission();
    }
    @Override public final boolean isAirplaneModeOn() {
        return ((SystemStateProvider) getInstance()).isAirplaneModeOn();
    }
    @Override public final boolean isLocationSwitchOn() {
        return ((SystemStateProvider) getInstance()).isLocationSwitchOn();
    }

    // The engine's own names for five of the readings above.

    /** Always -1. */
    public final int getDimLevel() {
        // Each alias goes through the forwarding method instead of the field, so it also triggers
        // lazy creation and returns exactly what that method returns.
        return getNoValue();
    }
    /** The coarse location permission. */
    public final boolean isDimAllowed() {
        return hasCoarseLocationPermission();
    }
    /** The location switch. */
    public final boolean isDimLocked() {
        return isLocationSwitchOn();
    }
    /** The precise (fine) location permission. */
    public final boolean isDimReady() {
        return hasFineLocationPermission();
    }
    /** Any location permission, fine or coarse. */
    public final boolean isDimVisible() {
        return hasLocationPermission();
    }
}
