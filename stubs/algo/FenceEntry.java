// Stand-in for a piece of the closed AMap location SDK (a restrictor fence), which no registry here
// serves.
package algo;

import geo.GeoFence;

/** A restrictor fence and the text reported when a fix is dropped inside it. */
public final class FenceEntry extends GeoFence {
    public String info = "";

    public FenceEntry(double latitude, double longitude, double radiusMeters) {
        super(latitude, longitude, radiusMeters);
    }
}
