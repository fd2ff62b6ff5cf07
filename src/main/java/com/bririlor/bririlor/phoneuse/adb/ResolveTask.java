/*
 * A deferred task with up to three captured values. Id 0 reports a lost service name to a session.
 * Any other id delivers a request and its resolved service through a ResolveScheduler.
 */
package com.bririlor.bririlor.phoneuse.adb;

public final class ResolveTask implements kotlin.jvm.functions.Function0 {
    public final int classId;
    /**
     * What each slot holds depends on the id. For id 0, first is the service name and second the
     * session, and third is unused; otherwise the slots hold the scheduler, the request and the
     * service.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public ResolveTask(Object first, Object second, Object third, int id) {
        this.classId = id;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override // functions.Task
    public final Object invoke() {
        switch (this.classId) {
            case 0:
                ((AdbMdns.Session) this.second).onServiceLost((String) this.first);
                return kotlin.Unit.INSTANCE;
            default:
                ((ResolveScheduler) this.first).deliver((ResolveRequest) this.second, (ResolvedService) this.third);
                return kotlin.Unit.INSTANCE;
        }
    }
}
