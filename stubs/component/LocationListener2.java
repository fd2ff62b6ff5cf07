// Stand-in for a piece of the closed AMap location SDK (a source's listener on its client), which no
// registry here serves.
package component;

import app.location2.AbstractLocationListener;

import com.amap.location.support.bean.location.AmapLocation;

/**
 * Hands one source's fixes and sub-fixes to the client; tag says which source (500 the fence
 * manager, 300 the GNSS provider, 100 the network request manager). The provider's state changes
 * are kept in enabled.
 */
public final class LocationListener2 extends AbstractLocationListener {
    public final int tag;
    public final LocationComponent client;
    public volatile boolean enabled = true;

    public LocationListener2(int tag, LocationComponent client) {
        this.tag = tag;
        this.client = client;
    }

    @Override
    public void onLocationChanged(AmapLocation location) {
        client.onLocation(location);
    }

    @Override
    public void onSubLocationReport(AmapLocation location) {
        client.onSubLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status) {
        enabled = status != 0;
    }

    @Override
    public void onProviderEnabled(String provider) {
        enabled = true;
    }

    @Override
    public void onProviderDisabled(String provider) {
        enabled = false;
    }
}
