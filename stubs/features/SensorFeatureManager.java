// Stand-in for a piece of the closed AMap location SDK (a sensor feature's state), which no registry here serves.
package features;

import android.content.Context;

/** A sensor feature: its context, listener and registration, and what it gets once its thread runs. */
public final class SensorFeatureManager {
    public final Object lock = new Object();
    public Context context;
    public Object listener;
    public Object registration;
    public Object session;
    public FeatureController controller;
    public binding.Binding binding;
}
