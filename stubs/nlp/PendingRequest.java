// Stand-in for a piece of the closed AMap location SDK (its network location requests), which no registry here serves.
package nlp;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/** A request waiting for its scans; its listener is read under the lock. */
public class PendingRequest {
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    public RequestListener listener;
}
