// Stand-in for a piece of the closed AMap location SDK (its preference files), which no registry here
// serves.
package prefs;

import android.content.Context;

import settings.GatewaySettings;

/** The SDK's named preference files, read through the context the SDK was started with. */
public final class PreferenceStore {
    /** The SDK's application context; null until the SDK is started. */
    public static volatile Context context;

    private PreferenceStore() {
    }

    /** The named preferences file, or null before the SDK has a context. */
    public static GatewaySettings getPreferences(String name) {
        Context current = context;
        return current == null ? null : new GatewaySettings(current.getSharedPreferences(name, Context.MODE_PRIVATE));
    }
}
