// Stand-in for a piece of the closed AMap location SDK (the GPS plausibility filters' switches and
// state), which no registry here serves.
package gnss.location;

import com.amap.location.support.bean.location.AmapLocation;

import filter.NoMovementFilter;

/** Which plausibility filters run on GPS fixes (all by default), and their state. */
public final class GpsFilter {
    public boolean accuracyFilterEnabled = true;
    public boolean satelliteFilterEnabled = true;
    public boolean strictFilterEnabled = true;
    public AmapLocation lastFilteredLocation;
    public final NoMovementFilter noMovementFilter = new NoMovementFilter();
}
