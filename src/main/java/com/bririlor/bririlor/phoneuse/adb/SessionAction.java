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
                return AdbMdns.startSession(this.session);
            case 1:
                return AdbMdns.Session.stoppedAction(this.session);
            case 2:
                return AdbMdns.Session.cancelDiscovery(this.session);
            case 3:
                return AdbMdns.Session.onStopFailure(this.session);
            case 4:
                return AdbMdns.Session.startFailedAction(this.session);
            default:
                return AdbMdns.Session.onStartedAction(this.session);
        }
    }
}
