// Stand-in for a piece of the closed AMap location SDK (its network location requests), which no registry here serves.
package nlp;

import session.LocationSession;
import stats.EventCounter;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/** A network location request sent to the server: its id, its session and its listener (read under the lock). */
public class JsonNull {
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    public long requestId;
    public LocationSession session;
    public RequestListener listener;

    /** Counts one numbered event of this request for the statistics upload. */
    public void handleEvent(int eventId) {
        EventCounter.increment(String.valueOf(eventId));
    }
}
