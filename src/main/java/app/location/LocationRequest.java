package app.location;

import kotlin.jvm.functions.Function0;

import java.util.ArrayList;

/**
 * Mutable state of one request. A job sets finished and clears fix, and its generation is compared
 * with the requester's to reject stale fixes.
 */
public final class LocationRequest {

    public final String actionType;

    public final FixProvider provider;

    public final long timeoutMs;

    public final long ttlSec;

    public Function0 timeoutTask;

    public long generation;

    public final ArrayList callbacks;

    public boolean finished;

    public LocationFix fix;

    public LocationRequest(String actionType, FixProvider provider, long timeoutMs, long ttlSec) {
        this.actionType = actionType;
        this.provider = provider;
        this.timeoutMs = timeoutMs;
        this.ttlSec = ttlSec;
        this.callbacks = new ArrayList<>();
    }
}
