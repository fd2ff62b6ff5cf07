// Stand-in for a piece of the closed AMap location SDK (a sensor feature's controller), which no registry here serves.
package features;

import android.content.Context;

/** Drives one sensor feature on the looper it was made for. */
public final class FeatureController {
    public final Context context;
    public final Object looper;
    public final SensorFeatureManager manager;

    public FeatureController(Context context, Object looper, SensorFeatureManager manager) {
        this.context = context;
        this.looper = looper;
        this.manager = manager;
    }
}
