// Stand-in for a piece of the closed AMap location SDK (its cloud configuration store), which no
// registry here serves.
package config;

import android.os.Handler;
import android.os.Looper;

import app.media.worker.LooperHolder;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The engine's cloud configuration: one JSON object that update replaces, read through typed
 * getters with a fallback. Listeners are told of each update on their own looper.
 */
public final class CloudConfig {
    public static final CloudConfig store = new CloudConfig();

    private volatile JSONObject values = new JSONObject();
    private final Map<ConfigListener, LooperHolder> listeners = new LinkedHashMap<>();

    public int getInt(int fallback, String key) {
        return values.optInt(key, fallback);
    }

    public long getLong(long fallback, String key) {
        return values.optLong(key, fallback);
    }

    public boolean getBoolean(String key, boolean fallback) {
        return values.optBoolean(key, fallback);
    }

    public String getString(String key, String fallback) {
        return values.optString(key, fallback);
    }

    public JSONObject getJson(String key, JSONObject fallback) {
        JSONObject value = values.optJSONObject(key);
        return value != null ? value : fallback;
    }

    public synchronized void addListener(ConfigListener listener, LooperHolder looperHolder) {
        listeners.put(listener, looperHolder);
    }

    public synchronized void removeListener(ConfigListener listener) {
        listeners.remove(listener);
    }

    /** Replaces the configuration and tells every listener. */
    public void update(JSONObject config) {
        values = config != null ? config : new JSONObject();
        Map<ConfigListener, LooperHolder> copy;
        synchronized (this) {
            copy = new LinkedHashMap<>(listeners);
        }
        for (Map.Entry<ConfigListener, LooperHolder> entry : copy.entrySet()) {
            final ConfigListener listener = entry.getKey();
            Looper looper = entry.getValue() != null ? entry.getValue().looper : null;
            if (looper == null) {
                listener.loadConfig();
            } else {
                new Handler(looper).post(listener::loadConfig);
            }
        }
    }
}
