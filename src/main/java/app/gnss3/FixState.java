/*
 * Mutable holder of fix timestamps, a count, a cached location and a pending flag.
 */
package app.gnss3;

import app.location.cached.CachedAmapLocation;

public final class FixState {
    public long fixTime;
    public long updateTime;
    public long checkTime;
    public int count;
    public CachedAmapLocation location;
    public boolean pending;
}
