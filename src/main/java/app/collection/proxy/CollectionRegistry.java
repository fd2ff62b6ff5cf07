// Stand-in for a piece of the closed AMap location SDK (its signal collection), which no registry
// here serves. It lives beside the code because it names the app's classes.
package app.collection.proxy;

import location.service.LocationHub;

/** The process's signal collection: its hub (first: the CollectionManagerProxy), once one is set up. */
public final class CollectionRegistry {
    private static final CollectionRegistry INSTANCE = new CollectionRegistry();

    public volatile LocationHub hub;

    public static CollectionRegistry getInstance() {
        return INSTANCE;
    }
}
