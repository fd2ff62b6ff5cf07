// Stand-in for the state of AndroidX's process lifecycle owner (ProcessLifecycleOwner), whose counters
// the library keeps private: app.dispatch.TaskRunnable kind 26 is its delayed pause, which moves the
// registry to ON_PAUSE and ON_STOP once no activity is resumed or started.
package androidx.lifecycle;

public final class y {
    /** Started activities. */
    public int a;
    /** Resumed activities. */
    public int b;
    /** ON_PAUSE was dispatched. */
    public boolean c = true;
    /** ON_STOP was dispatched. */
    public boolean d = true;
    /** The process lifecycle's registry. */
    public final LifecycleRegistry f;

    public y(LifecycleRegistry registry) {
        this.f = registry;
    }
}
