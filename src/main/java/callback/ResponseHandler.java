// Stand-in for a piece of the closed AMap location SDK (its HTTP answers: one class whose mode
// says which), which no registry here serves. It lives beside the code because it names the
// engine's classes.
package callback;

import app.executor.PrefStore;
import app.gnss3.LocationTimer;
import app.tasks.BackgroundTask;
import http.HttpClient;

import java.util.List;

/**
 * Mode 17: the GNSS model download of a BackgroundTask (type 11) on a LocationTimer. A 200 answer
 * keeps the model's ETag (sent as the version next time) and the model next to the engine's
 * settings; the timer stops running either way.
 */
public final class ResponseHandler implements HttpClient.Callback {
    public static final String MODEL_ETAG_KEY = "model_eTag_gnss_cn0_model";
    public static final String MODEL_KEY = "model_gnss_cn0_model";

    public final BackgroundTask task;
    public final int mode;

    public ResponseHandler(BackgroundTask task, int mode) {
        this.task = task;
        this.mode = mode;
    }

    @Override
    public void onResponse(HttpClient.Response response) {
        try {
            if (response.error == null && response.code == 200 && response.body != null) {
                List<String> etag = response.headers == null ? null : response.headers.get("ETag");
                if (etag != null && !etag.isEmpty()) {
                    PrefStore.putString(MODEL_ETAG_KEY, etag.get(0));
                }
                PrefStore.putString(MODEL_KEY, android.util.Base64.encodeToString(response.body, android.util.Base64.NO_WRAP));
            }
        } finally {
            ((LocationTimer) task.target).running = false;
        }
    }
}
