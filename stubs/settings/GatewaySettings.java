// Stand-in for a piece of the closed AMap location SDK (its upload gateway's stored settings), which no registry here serves.
package settings;

import android.content.SharedPreferences;

/** The gateway's settings as stored in their preferences file. */
public final class GatewaySettings {
    public final SharedPreferences preferences;

    public GatewaySettings(SharedPreferences preferences) {
        this.preferences = preferences;
    }
}
