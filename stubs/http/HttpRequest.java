// Stand-in for a piece of the closed AMap location SDK (an HTTP request), which no registry here
// serves.
package http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request: its URL, headers and timeout, and for a POST its body (gzip when the body is sent
 * compressed); finishHeaders adds the headers every request carries.
 */
public final class HttpRequest {
    public String url;
    public byte[] body;
    public boolean gzip;
    public int timeoutMs = 15000;
    public final Map<String, String> headers = new LinkedHashMap<>();

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /** Adds the headers every request carries: the body's encoding and type when there is one. */
    public void finishHeaders() {
        if (body != null) {
            headers.put("Content-Type", "application/octet-stream");
            if (gzip) {
                headers.put("Content-Encoding", "gzip");
            }
        }
    }
}
