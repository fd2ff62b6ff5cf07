// Stand-in for a piece of the closed AMap location SDK (its location listener base), which no registry here serves.
package app.location2;

import com.amap.location.support.bean.location.AmapLocation;

/**
 * A listener of one provider's fixes with the request it makes: the least time (ms) and distance
 * (m) between fixes and whether mock fixes are dropped. Subclasses receive the fixes and the
 * provider's state changes.
 */
public abstract class AbstractLocationListener {
    private long minTime;
    private double minDistance;
    private boolean filterMock;

    /** The listener's name for the logs. */
    public String getName() {
        return getClass().getSimpleName();
    }

    public long getMinTime() {
        return minTime;
    }

    public void setMinTime(long minTime) {
        this.minTime = minTime;
    }

    public double getMinDistance() {
        return minDistance;
    }

    public void setMinDistance(double minDistance) {
        this.minDistance = minDistance;
    }

    public boolean isFilterMock() {
        return filterMock;
    }

    public void setFilterMock(boolean filterMock) {
        this.filterMock = filterMock;
    }

    public abstract void onLocationChanged(AmapLocation location);

    /** A fix of a secondary source reported beside the main fixes; most listeners ignore it. */
    public void onSubLocationReport(AmapLocation location) {
    }

    public abstract void onStatusChanged(String provider, int status);

    public abstract void onProviderEnabled(String provider);

    public abstract void onProviderDisabled(String provider);
}
