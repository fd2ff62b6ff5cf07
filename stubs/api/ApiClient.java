// Stand-in for a piece of Google Play services' API client internals (the signed-out disconnect),
// which the served play-services-base artifact does not expose.
package api;

/** A connected API client; disconnect records why and drops the connection. */
public class ApiClient {
    public volatile boolean connected = true;
    public volatile String disconnectReason;

    public void disconnect(String reason) {
        disconnectReason = reason;
        connected = false;
    }
}
