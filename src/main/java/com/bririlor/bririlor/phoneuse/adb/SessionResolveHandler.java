package com.bririlor.bririlor.phoneuse.adb;

import kotlin.jvm.functions.Function1;

public final class SessionResolveHandler implements Function1 {
    public final int classId;
    public final Object target;

    public SessionResolveHandler(Object target, int id) {
        this.classId = id;
        this.target = target;
    }

    @Override // functions.Function1
    public final Object invoke(Object argument) {
        switch (this.classId) {
            case 0:
                return AdbMdns.Session.resolveFailed((AdbMdns.Session) this.target, (ResolveRequest) argument);
            case 1:
                return AdbMdns.Session.reResolveFailedAction((AdbMdns.Session) this.target, (ResolveRequest) argument);
            default:
                return AdbMdns.deliverEndpoint((Function1) this.target, (AdbTrackedRecord) argument);
        }
    }
}
