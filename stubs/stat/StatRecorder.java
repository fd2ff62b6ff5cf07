// Stand-in for a piece of the closed AMap location SDK (its statistics), which no registry here serves.
package stat;

import stats.EventCounter;

/** Counts named statistics events. */
public final class StatRecorder {
    public static final StatRecorder instance = new StatRecorder();

    public void record(String name) {
        EventCounter.increment(name);
    }
}
