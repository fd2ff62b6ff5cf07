package app.location;

import app.runtime.RequestScope;

/**
 * Source of fixes for a request; each LocationRequest holds one as its provider.
 */
public interface FixProvider {
    void requestFix(RequestScope scope, FixCallback callback, long timeoutMs, long ttlSec);

    void stop();
}
