// Stand-in for a piece of the closed AMap location SDK (its request status), which no registry here serves.
package status;

/** How a location request ended: a code and its message. */
public class RequestStatus {
    public int code;
    public String message;
}
