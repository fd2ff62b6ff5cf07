/*
 * Contract for a fix source: request one with a timeout and a TTL, then stop.
 */
package app.location;

import app.runtime.ResultCallback;

public interface FixProvider {
    void requestFix(ResultCallback scope, ActionDispatcher callback, long timeoutMs, long ttlSec);

    void stop();
}
