// Stand-in for a piece of the closed AMap location SDK (its registry of system services), which no
// registry here serves. It lives beside the code because it names the engine's classes.
package signature;

import app.location2.LocationService;
import app.satellite.SatelliteCache;
import app.sensor.LocationDimHolder;
import app.sensor.ListHolder;
import app.sensor.MapHolder;
import app.sensor.PhoneInfoHolder;
import app.sensor.SceneHolder;
import app.telephony.PhoneInfoSource;
import sensorsource.SensorSource;
import state.LocationSourceState;
import state.NetworkState;
import state.SystemStateProvider;
import wifisource.WifiSource;

/** Hands out the engine's system services; each is built on first use by its holder. */
public final class SignatureManager {
    private final SatelliteCache satelliteCache = new SatelliteCache();

    /** The system GNSS. */
    public LocationService getLocationService() {
        return SceneHolder.INSTANCE;
    }

    /** Permissions and system state. */
    public SystemStateProvider c() {
        return LocationDimHolder.INSTANCE;
    }

    /** The sensors. */
    public SensorSource d() {
        return MapHolder.INSTANCE;
    }

    /** The phone's radio and cells. */
    public PhoneInfoSource e() {
        return PhoneInfoHolder.INSTANCE;
    }

    /** Wi-Fi. */
    public WifiSource f() {
        return ListHolder.INSTANCE;
    }

    /** The location sources (motion sensors, the system's last fix). */
    public LocationSourceState locationSourceProvider() {
        return LocationSourceState.instance;
    }

    /** The active network's type. */
    public NetworkState networkStateProvider() {
        return NetworkState.instance;
    }

    /** The latest satellite status and raw measurements. */
    public SatelliteCache getSatelliteCache() {
        return satelliteCache;
    }
}
