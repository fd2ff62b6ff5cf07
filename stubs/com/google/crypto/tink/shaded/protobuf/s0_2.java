// Stand-in for a piece of the closed AMap location SDK (its JSON and preference helpers, under the
// obfuscated name its callers use), which no registry here serves.
package com.google.crypto.tink.shaded.protobuf;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class s0_2 {
    public final int kind;

    public s0_2(int kind) {
        this.kind = kind;
    }

    /** Whether json holds a non-null value under key. */
    public static boolean a(JSONObject json, String key) {
        return json != null && key != null && json.has(key) && !json.isNull(key);
    }

    /** An editor of the private preferences file name. */
    public static SharedPreferences.Editor S(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
    }

    public static void O(SharedPreferences.Editor editor, String key, boolean value) {
        editor.putBoolean(key, value);
    }

    public static void P(SharedPreferences.Editor editor, String key, int value) {
        editor.putInt(key, value);
    }

    public static void Q(SharedPreferences.Editor editor, String key, long value) {
        editor.putLong(key, value);
    }

    public static void R(SharedPreferences.Editor editor, String key, String value) {
        editor.putString(key, value);
    }
}
