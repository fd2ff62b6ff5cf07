/*
 * A two-argument callback that receives a resolve request and its resolved service. Ids 0 and 1
 * pass them to a discovery session's onResolved; any other id passes them to a ResolveScheduler's
 * deliver.
 */
package com.bririlor.bririlor.phoneuse.adb;

import kotlin.jvm.functions.Function2;

public final class ResolveCombiner implements Function2 {
    public final int classId;
    /**
     * The owner's runtime type must match the id: a Session for ids 0 and 1, a ResolveScheduler
     * otherwise.
     */
    public final Object owner;

    public ResolveCombiner(Object owner, int id) {
        this.classId = id;
        this.owner = owner;
    }

    @Override // functions.Function2
    public final Object invoke(Object request, Object service) {
        switch (this.classId) {
            case 0:
            case 1:
                ((AdbMdns.Session) this.owner).onResolved((ResolveRequest) request, (ResolvedService) service);
                return kotlin.Unit.INSTANCE;
            default:
                ((ResolveScheduler) this.owner).deliver((ResolveRequest) request, (ResolvedService) service);
                return kotlin.Unit.INSTANCE;
        }
    }
}
