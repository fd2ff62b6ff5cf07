package com.bririlor.bririlor.phoneuse.adb;

import kotlin.jvm.functions.Function2;

public final class ResolveCombiner implements Function2 {
    public final int classId;
    public final Object owner;

    public ResolveCombiner(Object owner, int id) {
        this.classId = id;
        this.owner = owner;
    }

    @Override // functions.Function2
    public final Object invoke(Object request, Object service) {
        switch (this.classId) {
            case 0:
                return AdbMdns.Session.resolveCompleted((AdbMdns.Session) this.owner, (ResolveRequest) request, (ResolvedService) service);
            case 1:
                return AdbMdns.Session.reResolveCompleted((AdbMdns.Session) this.owner, (ResolveRequest) request, (ResolvedService) service);
            default:
                return ResolveScheduler.submitCompletion((ResolveScheduler) this.owner, (ResolveRequest) request, (ResolvedService) service);
        }
    }
}
