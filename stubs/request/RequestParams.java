// Stand-in for a piece of the closed AMap location SDK (the network request's parameters), which no
// registry here serves.
package request;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The parameters sent with network requests: the shared values (the iod scene, ...) and extras
 * (the GPS cache record, ...) every request carries, and one client's device and session params.
 */
public final class RequestParams {
    public static final Map<String, String> values = new ConcurrentHashMap<>();
    public static final Map<String, String> extras = new ConcurrentHashMap<>();

    public final Map<String, String> requestParams;
    public final Map<String, String> extraParams;

    public RequestParams(Map<String, String> requestParams, Map<String, String> extraParams) {
        this.requestParams = requestParams;
        this.extraParams = extraParams;
    }
}
