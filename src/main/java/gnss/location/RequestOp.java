// Stand-in for a piece of the closed AMap location SDK (the GNSS provider's fix listeners), which no
// registry here serves.
package gnss.location;

import app.location2.AbstractLocationListener;

import com.amap.location.support.bean.location.AmapLocation;

/**
 * Kind 0 takes the system GPS fixes into the provider's pipeline (handleLocation); kind 1 takes
 * the fixes the INS detector produces and delivers them as they are. Provider state changes go on
 * to the provider's own listener.
 */
public final class RequestOp extends AbstractLocationListener {
    public final GnssLocationProvider provider;
    public final int kind;

    public RequestOp(GnssLocationProvider provider, int kind) {
        this.provider = provider;
        this.kind = kind;
    }

    @Override
    public void onLocationChanged(AmapLocation location) {
        if (kind == 0) {
            GnssLocationProvider.handleLocation(provider, location);
        } else {
            provider.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String name, int status) {
        AbstractLocationListener listener = provider.listener;
        if (listener != null) {
            listener.onStatusChanged(name, status);
        }
    }

    @Override
    public void onProviderEnabled(String name) {
        AbstractLocationListener listener = provider.listener;
        if (listener != null) {
            listener.onProviderEnabled(name);
        }
    }

    @Override
    public void onProviderDisabled(String name) {
        AbstractLocationListener listener = provider.listener;
        if (listener != null) {
            listener.onProviderDisabled(name);
        }
    }
}
