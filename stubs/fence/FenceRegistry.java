// Stand-in for a piece of the closed AMap location SDK (the registry of specific fence locators),
// which no registry here serves.
package fence;

import component.BaseLocationComponent;

import java.util.concurrent.ConcurrentHashMap;

public final class FenceRegistry {
    /** The specific fence locators that exist, by their marker ("2", "3", ...). */
    public static final ConcurrentHashMap<String, BaseLocationComponent> fences = new ConcurrentHashMap<>();

    private FenceRegistry() {
    }
}
