// Stand-in for a piece of the closed AMap location SDK (its soft-RTK locator), which no registry
// here serves.
package com.amap.ams.gnss;

import component.BaseLocationComponent;

/**
 * The soft-RTK locator. Its RTK engine is native and not part of the stand-in, so starting it
 * requests nothing and it reports no fix; running still follows start and stop.
 */
public final class GnssSoftLocator extends BaseLocationComponent {
    @Override
    public void requestUpdates() {
        loaded = true;
    }

    @Override
    public void removeUpdates() {
        loaded = false;
    }
}
