/*
 * One Runnable type for several scheduled jobs. The id picks one of four jobs: end a discovery
 * session, run a task with its failures swallowed, cancel an operation with TIMEOUT, or run a
 * stream's pump loop.
 */
package com.bririlor.bririlor.phoneuse.adb;

public final class DispatchRunnable implements Runnable {
    public final int classId;
    public final Object target;

    public DispatchRunnable(Object target, int id) {
        this.classId = id;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            case 0:
                AdbMdns.Session session = (AdbMdns.Session) this.target;
                // When the window closes, a session that found something ends with no error;
                // otherwise it ends with TIMEOUT.
                session.finishDiscovery(session.getFound() ? null : AdbError.TIMEOUT);
                return;
            case 1:
                AdbMdnsKt.runSafely((kotlin.jvm.functions.Function0) this.target);
                return;
            case 2:
                ((AdbOperation) this.target).cancel(AdbError.TIMEOUT);
                return;
            // Any id other than 0, 1 or 2 expects an AdbServiceStream target.
            default:
                ((AdbServiceStream) this.target).pumpLoop();
                return;
        }
    }
}
