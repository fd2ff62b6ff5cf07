// Stand-in for a piece of the closed AMap location SDK (its statistics events), which no registry here serves.
package app.stats;

import stats.EventCounter;

public final class StatsReporter {
    private StatsReporter() {
    }

    public static void report(int eventId) {
        EventCounter.increment(String.valueOf(eventId));
    }
}
