// Stand-in for a piece of the closed AMap location SDK (its system state service interface), which no registry here serves.
package state;

import app.media.worker.LooperHolder;

/** Permissions and system state as the engine sees them (see app.hardware.SystemLocationState). */
public interface SystemStateProvider {
    boolean hasCoarseLocationPermission();

    boolean hasFineLocationPermission();

    boolean hasLocationPermission();

    boolean hasPhoneStatePermission();

    boolean hasStoragePermission();

    boolean hasBackgroundLocationPermission();

    boolean isPowerSaveMode();

    boolean isNetworkMetered();

    boolean isAirplaneModeOn();

    boolean isScreenInteractive();

    boolean isLocationDim();

    boolean isLocationSwitchOn();

    boolean registerStateCallback(StateCallback callback, LooperHolder looperHolder);

    boolean unregisterStateCallback(StateCallback callback);

    int getNoValue();
}
