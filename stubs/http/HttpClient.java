// Stand-in for a piece of the closed AMap location SDK (its HTTP client), which no registry here serves.
package http;

import app.engine.TaggedHolder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests as POSTs on its own thread. The answer goes to a Callback, or, for a handler
 * (TaggedHolder), as message 1 with the Response (a failed request: its onFailure).
 */
public final class HttpClient {
    /** Gets the answer of a request. */
    public interface Callback {
        void onResponse(Response response);
    }

    /** A request's answer: its status code, body and headers, or the error that stopped it. */
    public static final class Response {
        public int code;
        public byte[] body;
        public Map<String, List<String>> headers;
        public Exception error;
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void post(final HttpRequest request, final Object receiver) {
        executor.execute(() -> {
            Response response = send(request);
            if (receiver instanceof Callback) {
                ((Callback) receiver).onResponse(response);
            } else if (receiver instanceof TaggedHolder) {
                if (response.error != null) {
                    ((TaggedHolder) receiver).onFailure(response.error, response.code, request);
                } else {
                    ((TaggedHolder) receiver).sendMessageWithObject(1, response);
                }
            }
        });
    }

    static Response send(HttpRequest request) {
        Response response = new Response();
        try {
            String url = request.url.contains("://") ? request.url : "https://" + request.url;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(request.timeoutMs);
            connection.setReadTimeout(request.timeoutMs);
            connection.setRequestMethod("POST");
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.body);
                }
            }
            response.code = connection.getResponseCode();
            response.headers = connection.getHeaderFields();
            InputStream in = response.code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = stream.read(buffer)) > 0) {
                        body.write(buffer, 0, read);
                    }
                }
            }
            response.body = body.toByteArray();
            connection.disconnect();
        } catch (Exception e) {
            response.error = e;
        }
        return response;
    }
}
