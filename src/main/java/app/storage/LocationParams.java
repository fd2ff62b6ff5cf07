// Stand-in for a piece of the closed AMap location SDK (a listener that hands fixes to its owner),
// which no registry here serves.
package app.storage;

import app.location2.AbstractLocationListener;
import base.LocationManagerBase;
import com.amap.location.support.bean.location.AmapLocation;
import session.SessionTask;

/**
 * The request a provider manager or a session makes, and the listener its fixes come back to. For
 * a provider manager each event goes to the manager's listeners (1 a fix, 2 a status, 3 and 4 the
 * provider enabled or disabled); for a session it goes to the session's own listener.
 */
public final class LocationParams extends AbstractLocationListener {
    public final Object owner;

    public LocationParams(Object owner) {
        this.owner = owner;
    }

    private AbstractLocationListener sessionListener() {
        return owner instanceof SessionTask ? ((SessionTask) owner).locationParams : null;
    }

    @Override
    public void onLocationChanged(AmapLocation location) {
        if (owner instanceof LocationManagerBase) {
            ((LocationManagerBase) owner).dispatch(location, 1, 0, 0);
        } else if (sessionListener() != null) {
            sessionListener().onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status) {
        if (owner instanceof LocationManagerBase) {
            ((LocationManagerBase) owner).dispatch(provider, 2, status, 0);
        } else if (sessionListener() != null) {
            sessionListener().onStatusChanged(provider, status);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (owner instanceof LocationManagerBase) {
            ((LocationManagerBase) owner).dispatch(provider, 3, 0, 0);
        } else if (sessionListener() != null) {
            sessionListener().onProviderEnabled(provider);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (owner instanceof LocationManagerBase) {
            ((LocationManagerBase) owner).dispatch(provider, 4, 0, 0);
        } else if (sessionListener() != null) {
            sessionListener().onProviderDisabled(provider);
        }
    }
}
