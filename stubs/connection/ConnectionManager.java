// Stand-in for a piece of Google Play services' connection manager internals, which the served
// play-services-base artifact does not expose.
package connection;

import api.ApiClient;

/** Keeps one API client connected; reconnect brings it back after a drop. */
public class ConnectionManager {
    public ApiClient client = new ApiClient();
    public int reconnects;

    public void reconnect() {
        reconnects++;
        client.connected = true;
        client.disconnectReason = null;
    }
}
