// Stand-in for the AMap location SDK's location bean (com.amap.location.support.bean.location),
// which no registry here serves. Only the members that the app's code calls, under the names it
// calls them by: the speed in m/s (i), its accuracy (m) and the extras that go along with a fix.
package com.amap.location.support.bean.location;

import android.os.Bundle;

public class AmapLocation {
    public float i;
    public double m;
    private final Bundle extras;

    public AmapLocation(AmapLocation other) {
        i = other.i;
        m = other.m;
        extras = new Bundle(other.extras);
    }

    public void i(String key, double value) {
        extras.putDouble(key, value);
    }

    public void i(String key, int value) {
        extras.putInt(key, value);
    }
}
