// Stand-in for a piece of the closed AMap location SDK (its statistics events), which no registry here serves.
package event;

import stats.EventCounter;

/** Counts one numbered statistics event. */
public final class EventReporter {
    private EventReporter() {
    }

    public static void report(int eventId) {
        EventCounter.increment(String.valueOf(eventId));
    }
}
