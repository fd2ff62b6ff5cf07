/*
 * Drives a discovery session from scheduled callbacks. It can start the session, report discovery
 * started or stopped for the session's own service type, or end the session as cancelled or with a
 * network error.
 */
package com.bririlor.bririlor.phoneuse.adb;

// Shared no-argument lambda over a session; the id selects which body runs.
public final class SessionAction implements kotlin.jvm.functions.Function0 {
    public final int classId;
    public final AdbMdns.Session session;

    public SessionAction(AdbMdns.Session session, int id) {
        this.classId = id;
        this.session = session;
    }

    @Override // functions.Task
    public final Object invoke() {
        switch (this.classId) {
            case 0:
                this.session.start();
                break;
            case 1:
                // The session's own DNS type, trailing dot included, is passed as the type that
                // stopped.
                this.session.onDiscoveryStopped(this.session.getService().getDnsType());
                break;
            case 2:
                this.session.finishDiscovery(AdbError.CANCELLED);
                break;
            case 3:
            // Ids 3 and 4 share one body, and both end the session with NETWORK.
            case 4:
                this.session.finishDiscovery(AdbError.NETWORK);
                break;
            // Every id from 5 upward reports discovery started for the session's type.
            default:
                this.session.onDiscoveryStarted(this.session.getService().getDnsType());
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
