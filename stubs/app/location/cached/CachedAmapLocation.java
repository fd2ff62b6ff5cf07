// Stand-in for the AMap location SDK's network fix bean, which no registry here serves: a location
// with the network result's source, result code and location type. Only the members that the code
// calls.
package app.location.cached;

import com.amap.location.support.bean.location.AmapLocation;

public class CachedAmapLocation extends AmapLocation {
    public String source;
    public String resultCode;
    public String locationType;

    public CachedAmapLocation() {
    }

    public CachedAmapLocation(CachedAmapLocation other) {
        super(other);
        source = other.source;
        resultCode = other.resultCode;
        locationType = other.locationType;
    }

    /** Sets the latitude. */
    public void q(double latitude) {
        f = latitude;
    }

    /** Sets the longitude. */
    public void r(double longitude) {
        g = longitude;
    }
}
