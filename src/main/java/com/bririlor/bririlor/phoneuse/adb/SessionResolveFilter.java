/*
 * A predicate over a resolve request. It is true only while the request's attempt count is below
 * AdbMdns.MAX_ATTEMPTS and the session agrees to keep retrying the captured service type before
 * the captured deadline.
 */
package com.bririlor.bririlor.phoneuse.adb;

import kotlin.jvm.functions.Function1;

public final class SessionResolveFilter implements Function1 {
    public final int classId;
    public final AdbMdns.Session session;
    public final String serviceType;
    public final long deadline;

    public SessionResolveFilter(AdbMdns.Session session, String serviceType, long deadline, int id) {
        this.classId = id;
        this.session = session;
        this.serviceType = serviceType;
        this.deadline = deadline;
    }

    @Override // functions.Function1
    public final Object invoke(Object argument) {
        switch (this.classId) {
            case 0:
            default:
                // The attempt check runs first, so once getAttempt reaches the limit the answer is
                // false and keepRetrying is never called.
                return ((ResolveRequest) argument).getAttempt() < AdbMdns.MAX_ATTEMPTS
                    && this.session.keepRetrying(this.serviceType, this.deadline);
        }
    }
}
