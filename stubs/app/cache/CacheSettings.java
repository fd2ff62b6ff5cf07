// Stand-in for a piece of the closed AMap location SDK (its network-fix cache settings), which no registry here serves.
package app.cache;

import org.json.JSONObject;

/** The cloud's cache section of the network location settings, as last applied. */
public final class CacheSettings {
    public static volatile JSONObject section = new JSONObject();

    private CacheSettings() {
    }

    public static void apply(JSONObject cacheSection) {
        section = cacheSection;
    }
}
