// Stand-in for a piece of the closed AMap location SDK (the registry of locator plug-ins), which no
// registry here serves.
package rtk;

import component.BaseLocationComponent;

import java.util.concurrent.ConcurrentHashMap;

/** The locator plug-ins present, by their id ("9" the vendor RTK locator); none unless registered. */
public final class LocatorRegistry extends ConcurrentHashMap<String, BaseLocationComponent> {
    public static final LocatorRegistry instance = new LocatorRegistry();
}
