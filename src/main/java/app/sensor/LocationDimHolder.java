package app.sensor;

import android.os.Handler;
import android.os.Looper;

import app.receivers.NetworkCallback;

import app.events.EventCallback;

import app.dim.DimEvent;
import app.dim.DimProvider;

import app.hardware.SystemLocationState;
import app.media.worker.LooperHolder;
import com.google.crypto.tink.shaded.protobuf.r0_2;

/**
 * Lazily builds one SystemLocationState and forwards DimProvider calls to it. createInstance must
 * return a DimProvider for the casts to succeed.
 */
public final class LocationDimHolder extends LazySingleton implements DimProvider {
    public static final LocationDimHolder INSTANCE = new LocationDimHolder();

    @Override public final boolean isDimOn() {
        return ((DimProvider) getInstance()).isDimOn();
    }
    @Override public final int getDimLevel() {
        return ((DimProvider) getInstance()).getDimLevel();
    }
    @Override public final boolean isDimFlagged() {
        return ((DimProvider) getInstance()).isDimFlagged();
    }
    @Override public final boolean isDimActive() {
        return ((DimProvider) getInstance()).isDimActive();
    }
    @Override public final boolean applyDim(DimEvent dimEvent) {
        return ((DimProvider) getInstance()).applyDim(dimEvent);
    }
    @Override public final boolean isDimReady() {
        return ((DimProvider) getInstance()).isDimReady();
    }
    @Override public final boolean isDimEnabled() {
        return ((DimProvider) getInstance()).isDimEnabled();
    }

    @Override public final Object createInstance() {
        SystemLocationState state = new SystemLocationState();
        // Both flags start false. This method builds the observer and receiver but calls no
        // register method.
        state.receiverRegistered = false;
        state.observerRegistered = false;
        // Uses r0_2.j's looper when r0_2.j is set, and otherwise the main looper.
        Handler handler = new Handler(r0_2.j != null 
            ? r0_2.j.looper : Looper.getMainLooper());
        state.wifiScanObserver = new EventCallback(state, handler, 3);
        state.stateReceiver = new NetworkCallback(state, 7);
        return state;
    }

    @Override public final boolean isLocationDim() {
        return ((DimProvider) getInstance()).isLocationDim();
    }
    @Override public final boolean onDimEvent(DimEvent dimEvent, LooperHolder looperHolder) {
        return ((DimProvider) getInstance()).onDimEvent(dimEvent, looperHolder);
    }
    @Override public final boolean isDimLocked() {
        return ((DimProvider) getInstance()).isDimLocked();
    }
    @Override public final boolean isDimVisible() {
        return ((DimProvider) getInstance()).isDimVisible();
    }
    @Override public final boolean isDimPaused() {
        return ((DimProvider) getInstance()).isDimPaused();
    }
    @Override public final boolean isDimRunning() {
        return ((DimProvider) getInstance()).isDimRunning();
    }
}
