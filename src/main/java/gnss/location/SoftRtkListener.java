// Stand-in for a piece of the closed AMap location SDK (the RTK locators' listener), which no
// registry here serves.
package gnss.location;

import app.location2.AbstractLocationListener;

import com.amap.location.support.bean.location.AmapLocation;

/**
 * Takes the fixes of an RTK locator into the GNSS provider's pipeline: kind 0 for the soft-RTK
 * locator of that provider, kind 1 for the vendor locator, whose settings (CursorPhase) name the
 * provider. The vendor locator counts as active while it delivers.
 */
public final class SoftRtkListener extends AbstractLocationListener {
    public final Object owner;
    public final int kind;

    public SoftRtkListener(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    private GnssLocationProvider provider() {
        return kind == 0 ? (GnssLocationProvider) owner : (GnssLocationProvider) ((CursorPhase) owner).provider;
    }

    @Override
    public void onLocationChanged(AmapLocation location) {
        if (kind == 1) {
            ((CursorPhase) owner).active = true;
        }
        GnssLocationProvider.handleLocation(provider(), location);
    }

    @Override
    public void onStatusChanged(String name, int status) {
        if (kind == 1) {
            ((CursorPhase) owner).active = status != 0;
        }
    }

    @Override
    public void onProviderEnabled(String name) {
        if (kind == 1) {
            ((CursorPhase) owner).active = true;
        }
    }

    @Override
    public void onProviderDisabled(String name) {
        if (kind == 1) {
            ((CursorPhase) owner).active = false;
        }
    }
}
