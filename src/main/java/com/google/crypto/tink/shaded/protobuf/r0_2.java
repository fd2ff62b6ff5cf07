// Stand-in for a piece of the closed AMap location SDK (its global context: the services and
// loopers every part of the engine reaches through static fields), which no registry here serves.
// It lives beside the code because it names the engine's own classes.
package com.google.crypto.tink.shaded.protobuf;

import android.content.SharedPreferences;

import app.engine.TaggedHolder;
import app.executor.PrefStore;
import app.gnss.GnssEngine;
import app.media.worker.LooperHolder;
import app.media.worker.WorkerFactory;
import app.storage.NetworkLocationClient;
import exitreason.ExitReasonHelper;
import http.HttpClient;
import org.json.JSONObject;
import signature.SignatureManager;

/** Filled by the engine's start (app.locator.LocationThread); read everywhere. */
public final class r0_2 {
    /** The network settings holder. */
    public static TaggedHolder a;
    public static ExitReasonHelper b;
    /** Makes handlers and worker threads. */
    public static WorkerFactory c;
    /** The system services (GNSS, state, phone, Wi-Fi, sensors). */
    public static SignatureManager d;
    /** The positioning algorithms. */
    public static GnssEngine e;
    public static Object f;
    public static ExitReasonHelper g;
    public static Object h;
    /** The network location client. */
    public static NetworkLocationClient i;
    /** The engine's main looper. */
    public static LooperHolder j;
    /** The application context. */
    public static Object k;
    /** Navigation mode. */
    public static boolean l;
    /** The location scene the host app reports. */
    public static String n = "0";

    private static final String OFFLINE_ENABLED = "offline_enabled";
    private static HttpClient httpClient;

    private r0_2() {
    }

    /** The engine's stored settings. */
    public static SharedPreferences settings() {
        return PrefStore.settings();
    }

    /** A stored setting of the engine, or def when none is stored. */
    public static String m(String key, String def) {
        Object value = settings().getAll().get(key);
        return value == null ? def : String.valueOf(value);
    }

    /** The engine's stored settings as one JSON object. */
    public static JSONObject i() {
        return new JSONObject(settings().getAll());
    }

    /** The engine's HTTP client, made on first use. */
    public static synchronized HttpClient k() {
        if (httpClient == null) {
            httpClient = new HttpClient();
        }
        return httpClient;
    }

    /** Stores whether offline location may run. */
    public static void v(boolean enabled) {
        settings().edit().putBoolean(OFFLINE_ENABLED, enabled).apply();
    }
}
