/*
 * State callback for a ProviderLocationManager. A state-1 event that comes while the manager is
 * started and the scene is unavailable marks a pending change. A later state-1 event that finds
 * the scene available clears the mark, calls releaseGpsIfIdle and logs whether the provider is
 * gps.
 */
package location;

import state.StateCallback;
import logging.Logger;
import app.sensor.SceneHolder;

public final class LocationModeListener implements StateCallback {

    public final ProviderLocationManager manager;
    public boolean modeChangePending = false;
    /**
     * Maintained by ProviderLocationManager so that this callback is registered only when it isn't
     * already.
     */
    public boolean registered;

    public LocationModeListener(ProviderLocationManager manager) {
        this.manager = manager;
    }

    @Override
    public long getFlags() {
        return 1;
    }

    @Override
    public void onStateChanged(int ts) {
        if (ts == 1 && manager.started) {

            // Remember the change while the scene is unavailable and act on it once it is back
            if (!SceneHolder.INSTANCE.isAvailable()) {
                modeChangePending = true;
                return;
            }

            if (modeChangePending) {
                modeChangePending = false;
                manager.releaseGpsIfIdle();
                Logger.log(manager.logTag,
                        "location mode change request: " +
                                "gps".equals(manager.provider));
            }
        }
    }
}
