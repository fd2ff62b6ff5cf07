// Stand-in for a piece of the closed AMap location SDK (a circular geofence), which no registry here
// serves.
package geo;

import android.location.Location;

/** A circle of radiusMeters around a centre; contains tells whether a position lies inside. */
public class GeoFence {
    public final double latitude;
    public final double longitude;
    public final double radiusMeters;

    public GeoFence(double latitude, double longitude, double radiusMeters) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radiusMeters = radiusMeters;
    }

    public boolean contains(double lat, double lon) {
        float[] distance = new float[1];
        Location.distanceBetween(latitude, longitude, lat, lon, distance);
        return distance[0] <= radiusMeters;
    }
}
