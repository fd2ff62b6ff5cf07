// Stand-in for a piece of Google Play services' connection internals, which the served
// play-services-base artifact does not expose.
package connection;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/** Holds the callback a connection result goes to. */
public class ConnectionHandler {
    public ResultCallback<Status> callback;
}
