// Stand-in for a piece of the closed AMap location SDK (the vendor RTK network cross-check), which no
// registry here serves.
package collect;

import app.gnss3.LocationResultHandler;
import com.google.crypto.tink.shaded.protobuf.r0_2;

/**
 * Asks for network fixes while it checks GPS fixes against them; request delivers each network fix
 * as lastNetworkLocation. provider is the GNSS provider it belongs to.
 */
public final class LockHolder {
    public final Object provider;
    public volatile boolean enabled;
    public volatile boolean requesting;
    public final Object request;
    public volatile Object lastNetworkLocation;

    public LockHolder(Object provider) {
        this.provider = provider;
        this.request = new LocationResultHandler(this);
    }

    /** Ends the network request, if one runs. */
    public void stop() {
        if (requesting) {
            r0_2.i.removeRequest((LocationResultHandler) request);
            requesting = false;
        }
    }
}
