// Stand-in for a piece of the closed AMap location SDK (a specific fence locator), which no registry
// here serves.
package fence;

import component.BaseLocationComponent;

/**
 * A specific fence locator. Its fence engine is not part of the stand-in: starting it loads nothing
 * and it reports no fix; loaded follows start and stop.
 */
public final class FiveFence extends BaseLocationComponent {
    @Override
    public void requestUpdates() {
        loaded = true;
    }

    @Override
    public void removeUpdates() {
        loaded = false;
    }
}
