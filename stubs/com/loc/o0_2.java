// Stand-in for a piece of the closed AMap location SDK (its auth configuration, under the obfuscated
// name its callers use), which no registry here serves.
package com.loc;

import org.json.JSONObject;

public final class o0_2 {
    private o0_2() {
    }

    /** Receives the auth configuration the SDK fetched. */
    public interface b_2 {
        void onReceiveAuthConfig(c_2 authConfig);
    }

    /** One auth configuration: its result code a and its JSON body b. */
    public static final class c_2 {
        public int a;
        public JSONObject b;
    }

    /** A flag value: "1", "true" or "able" give true, "0", "false" or "disable" false, anything else fallback. */
    public static boolean a(String value, boolean fallback) {
        if (value == null) {
            return fallback;
        }
        switch (value.trim().toLowerCase()) {
            case "1":
            case "true":
            case "able":
                return true;
            case "0":
            case "false":
            case "disable":
                return false;
            default:
                return fallback;
        }
    }
}
