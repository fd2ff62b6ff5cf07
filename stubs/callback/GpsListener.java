// Stand-in for a piece of the closed AMap location SDK (a command-state listener of the GNSS
// provider's parts), which no registry here serves.
package callback;

import monitor.TimedTask;

/** Listens to the command state for its target (the kind says which part); keeps the last tick. */
public final class GpsListener implements TimedTask {
    public final Object target;
    public final int kind;
    public volatile int lastTick = -1;

    public GpsListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public long getPriority() {
        return kind;
    }

    @Override
    public void onTick(int type) {
        lastTick = type;
    }
}
