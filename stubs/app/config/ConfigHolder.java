// Stand-in for a piece of the closed AMap location SDK (the store its auth-configuration listener,
// app.config.AuthConfigApplier, writes into), which no registry here serves.
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.loc.o0_2;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The auth configuration's values in force: the last answer ([authInfo]), the upload interval, the
 * log count and server time, and the switches; each apply step writes one field of every option
 * block ("15O": {"able": "1", "iv": 30}, ...) into the SDK's preferences as key + field.
 */
public final class ConfigHolder {
    public static volatile Object authInfo;
    public static volatile int intervalMs = -1;
    public static volatile int defaultCount = 10;
    public static volatile long serverTime;
    public static volatile boolean icEnabled;

    private ConfigHolder() {
    }

    /** Keeps the answer and stores its result code. */
    public static void saveAuthResult(o0_2.c_2 authConfig, SharedPreferences.Editor editor) {
        authInfo = authConfig.b;
        editor.putInt("auth_code", authConfig.a);
    }

    /** Stores the whole configuration and when it arrived. */
    public static void applyContextOptions(Context context, JSONObject json, SharedPreferences.Editor editor) {
        editor.putString("auth_config", json.toString());
        editor.putLong("auth_config_time", System.currentTimeMillis());
    }

    /** Each block's switch ("able"). */
    public static void applyEarlyOptions(JSONObject json, SharedPreferences.Editor editor) {
        applyField(json, editor, "able");
    }

    /** Each block's version ("sv"). */
    public static void applyFollowingOptions(JSONObject json, SharedPreferences.Editor editor) {
        applyField(json, editor, "sv");
    }

    /** Each block's interval ("iv"). */
    public static void applyLateOptions(JSONObject json, SharedPreferences.Editor editor) {
        applyField(json, editor, "iv");
    }

    /** Each block's count ("yn"). */
    public static void applyFinalOptions(JSONObject json, SharedPreferences.Editor editor) {
        applyField(json, editor, "yn");
    }

    private static void applyField(JSONObject json, SharedPreferences.Editor editor, String field) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject block = json.optJSONObject(key);
            if (block != null && block.has(field)) {
                editor.putString(key + field, block.optString(field));
            }
        }
    }
}
