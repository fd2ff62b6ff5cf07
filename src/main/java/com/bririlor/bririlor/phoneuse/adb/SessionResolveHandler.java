/*
 * A one-argument handler. Ids 0 and 1 send a resolve request to a session's onResolveFailed or
 * onReResolveFailed. Other ids unwrap a tracked record to its endpoint and pass that to a wrapped
 * Function1.
 */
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
                ((AdbMdns.Session) this.target).onResolveFailed((ResolveRequest) argument);
                return kotlin.Unit.INSTANCE;
            case 1:
                ((AdbMdns.Session) this.target).onReResolveFailed((ResolveRequest) argument);
                return kotlin.Unit.INSTANCE;
            default:
                // The wrapped function's result is returned as is rather than Unit, so this branch
                // can pass a value back.
                return ((Function1) this.target).invoke(((AdbTrackedRecord) argument).getEndpoint());
        }
    }
}
