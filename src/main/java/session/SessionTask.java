// Stand-in for a piece of the closed AMap location SDK (a location session: its client, listener and
// executor, and the request options the network side reads), which no registry here serves.
package session;

import app.engine.TaggedHolder;
import app.location.client.OnlineLocationClient;
import app.storage.LocationParams;

/**
 * One location session. The engine's session holds the online client, the listener its fixes go
 * to (locationParams) and the executor it runs on; release stops the client. The network request
 * options use the same record for their switches and timeouts.
 */
public final class SessionTask {
    public int kind;
    public volatile boolean enabled;
    public volatile boolean ready;
    public volatile boolean locked;
    public volatile int errorCode;
    public LocationParams params;
    public LocationParams locationParams;
    public SessionCallback onSuccess;
    public SessionCallback onFailure;
    public TaggedHolder executor;
    public OnlineLocationClient client;

    public boolean cacheEnabled;
    public boolean wifiScanOnColdBoot;
    public boolean wifiScanEnabled;
    public boolean retryEnabled;
    public boolean offlineOnly;
    public boolean backgroundMode;
    public int cellFresh;
    public int onNaviTimeout;
    public int noNaviTimeout;

    /** Stops the session's client; the session then takes no more requests. */
    public synchronized void release() {
        enabled = false;
        ready = false;
        if (client != null) {
            client.stop();
        }
    }
}
