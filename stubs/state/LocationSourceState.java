// Stand-in for a piece of the closed AMap location SDK (its location source state), which no registry here serves.
package state;

import android.content.Context;
import android.hardware.Sensor;
import android.location.Location;

import app.context.AppContextHolder;
import app.system.SystemServices;
import snapshot.LocationSnapshot;

/** What the phone offers as location sources: motion sensors and the system's last fix. */
public final class LocationSourceState {
    public static final LocationSourceState instance = new LocationSourceState();

    /** Whether the phone has an accelerometer for motion detection. */
    public boolean isSensorAvailable() {
        return SystemServices.getSensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }

    /** The system's last GPS fix, or null without one or without permission. */
    public LocationSnapshot getLastLocation() {
        if (!SystemServices.hasPermission("android.permission.ACCESS_FINE_LOCATION")) {
            return null;
        }
        Location location = SystemServices.getLocationManager().getLastKnownLocation("gps");
        if (location == null) {
            return null;
        }
        LocationSnapshot snapshot = new LocationSnapshot();
        snapshot.latitude = location.getLatitude();
        snapshot.longitude = location.getLongitude();
        snapshot.accuracy = location.getAccuracy();
        snapshot.time = location.getTime();
        return snapshot;
    }
}
