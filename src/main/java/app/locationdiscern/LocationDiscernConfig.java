// Stand-in for a piece of the closed AMap location SDK (its scene discern configuration), which no
// registry here serves. It lives beside the code because it names the engine's classes.
package app.locationdiscern;

import registry.NotificationRegistry;

/** The scene discern manager of the engine and the registry of its notifications. */
public final class LocationDiscernConfig {
    /** The discern manager: the registry its notifications go through (holding the manager). */
    public static final class Manager {
        public final Object registry = new NotificationRegistry(this, 0);
    }

    public static final Manager discernManager = new Manager();

    private LocationDiscernConfig() {
    }
}
