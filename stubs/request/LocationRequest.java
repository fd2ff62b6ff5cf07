// Stand-in for a piece of the closed AMap location SDK (its location requests), which no registry here serves.
package request;

import status.RequestStatus;

/** A location request and its status. */
public class LocationRequest {
    public final RequestStatus status = new RequestStatus();
}
