// Stand-in for a piece of the closed AMap location SDK (its signal collection), which no registry
// here serves. It lives beside the code because it names the app's classes.
package app.collection;

import location.service.LocationHub;

/** A signal collection: the hub it reports to, and whether it runs. */
public final class CollectionManager {
    public LocationHub hub;
    public volatile boolean running;

    public void resume() {
        running = true;
    }
}
