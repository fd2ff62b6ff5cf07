/*
 * Mutable state of one location request, shared by the requester and the jobs that act on it.
 */
package app.location;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class LocationRequest {

    public final String actionType;

    public final FixProvider provider;

    public final long startedAtNanos;

    public final long ttlSec;

    public Function0 timeoutTask;

    /**
     * Compared with the requester's generation; a mismatch makes the commit job drop the pending
     * fix.
     */
    public long generation;

    public final ArrayList<Function1<LinkedHashMap<String, Object>, Unit>> callbacks;

    public boolean finished;

    /**
     * Set elsewhere and cleared by the commit job as soon as it takes the fix.
     */
    public LocationFix fix;

    public LocationRequest(String actionType, FixProvider provider, long startedAtNanos, long ttlSec) {
        this.actionType = actionType;
        this.provider = provider;
        this.startedAtNanos = startedAtNanos;
        this.ttlSec = ttlSec;
        this.callbacks = new ArrayList<>();
    }
}
