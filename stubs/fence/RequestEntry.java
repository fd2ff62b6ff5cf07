// Stand-in for a piece of the closed AMap location SDK (an algorithm fence entry), which no registry
// here serves.
package fence;

import geo.GeoFence;

/** One algorithm fence: its name, id and version, whether its data is loaded, and its report text. */
public final class RequestEntry extends GeoFence {
    public String name = "";
    public String id = "";
    public String version = "";
    public boolean hasData;
    public String reportInfo = "";

    public RequestEntry(double latitude, double longitude, double radiusMeters) {
        super(latitude, longitude, radiusMeters);
    }
}
