// Stand-in for the AMap location SDK's location bean (com.amap.location.support.bean.location),
// which no registry here serves. Only the members that the code calls, under the names it calls
// them by: a provider, b a note, c the fix code, d the fix time (ms), e the boot-clock stamp (ns),
// f/g latitude and longitude, h altitude, i speed (m/s), j bearing, k accuracy (m), l/m/n the
// vertical, speed and bearing accuracies, s the mock flag, t/u the indoor/outdoor scene and its
// confidence, the network result's fields (o, r, v, B, R, W, X, Y, Z), and the extras that go along
// with a fix.
package com.amap.location.support.bean.location;

import android.location.Location;

import java.util.LinkedHashMap;
import java.util.Map;

public class AmapLocation {
    public String a;
    public String b;
    public int c;
    public long d;
    public long e;
    public double f;
    public double g;
    public double h;
    public float i;
    public float j;
    public float k;
    public float l;
    public double m;
    public float n;
    public String o;
    public String r;
    public int s;
    public int t;
    public int u;
    public String v;
    public String B;
    public int R;
    public String W;
    public boolean X;
    public String Y;
    public boolean Z;
    private final Map<String, Object> extras = new LinkedHashMap<>();

    public AmapLocation() {
    }

    /** A fix of the given provider with fix code c and time d. */
    public AmapLocation(String provider, int code, long time) {
        a = provider;
        c = code;
        d = time;
    }

    public AmapLocation(AmapLocation other) {
        a = other.a;
        b = other.b;
        c = other.c;
        d = other.d;
        e = other.e;
        f = other.f;
        g = other.g;
        h = other.h;
        i = other.i;
        j = other.j;
        k = other.k;
        l = other.l;
        m = other.m;
        n = other.n;
        o = other.o;
        r = other.r;
        s = other.s;
        t = other.t;
        u = other.u;
        v = other.v;
        B = other.B;
        R = other.R;
        W = other.W;
        X = other.X;
        Y = other.Y;
        Z = other.Z;
        extras.putAll(other.extras);
    }

    /** True for a non-null fix with a position inside the coordinate ranges other than 0,0. */
    public static boolean h(AmapLocation location) {
        return location != null && location.m();
    }

    /** True when the position lies inside the coordinate ranges and is not 0,0. */
    public boolean m() {
        return f >= -90.0 && f <= 90.0 && g >= -180.0 && g <= 180.0 && !(f == 0.0 && g == 0.0);
    }

    /** Distance in metres to other; with no other fix, the largest float. */
    public float a(AmapLocation other) {
        if (other == null) {
            return Float.MAX_VALUE;
        }
        float[] result = new float[1];
        Location.distanceBetween(f, g, other.f, other.g, result);
        return result[0];
    }

    /** The type of the fix, its code. */
    public int j() {
        return c;
    }

    /** One line describing the fix for the logs. */
    public String u() {
        return a + "#" + c + "#" + f + "#" + g + "#" + k + "#" + d;
    }

    public void i(String key, int value) {
        extras.put(key, value);
    }

    public void i(String key, long value) {
        extras.put(key, value);
    }

    public void i(String key, double value) {
        extras.put(key, value);
    }

    public void i(String key, String value) {
        extras.put(key, value);
    }

    public void i(String key, byte[] value) {
        extras.put(key, value);
    }

    /** The extra under key, or null. */
    public Object b(String key) {
        return extras.get(key);
    }

    /** Whether an extra is stored under key. */
    public boolean g(String key) {
        return extras.containsKey(key);
    }

    /** The extra under key as an int, or fallback when it is missing or not a number. */
    public int d(String key, int fallback) {
        Object value = extras.get(key);
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    /** The extra under key as a long, or fallback when it is missing or not a number. */
    public long e(String key, long fallback) {
        Object value = extras.get(key);
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }

    @Override
    public String toString() {
        return u();
    }
}
