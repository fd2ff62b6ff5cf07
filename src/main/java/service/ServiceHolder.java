// Stand-in for a piece of the closed AMap location SDK (the raw collection service: its hub and start
// task), which no registry here serves.
package service;

import app.gnss.CollectionController;
import app.gnss.CursorReason;
import app.gnss.SyncState;
import location.service.LocationHub;

/**
 * The collection service: hub.first is the collection proxy's state (with its controller),
 * hub.second a hub whose second is the collector's scene state. task starts the collector when
 * the service is enabled.
 */
public final class ServiceHolder {
    private static ServiceHolder instance;

    public final LocationHub hub;
    public volatile boolean enabled;
    public final Runnable task;

    private ServiceHolder() {
        CursorReason reason = new CursorReason();
        reason.controller = new CollectionController();
        LocationHub scene = new LocationHub(0, false);
        scene.second = new SyncState();
        hub = new LocationHub(0, false);
        hub.first = reason;
        hub.second = scene;
        task = () -> {
            if (enabled) {
                hub.startCollector();
            }
        };
    }

    public static synchronized ServiceHolder instance() {
        if (instance == null) {
            instance = new ServiceHolder();
        }
        return instance;
    }
}
