// Stand-in for a piece of the closed AMap location SDK (its location sessions), which no registry here serves.
package session;

import request.LocationRequest;

/** A location session and the request it serves. */
public class LocationSession {
    public LocationRequest request;
}
