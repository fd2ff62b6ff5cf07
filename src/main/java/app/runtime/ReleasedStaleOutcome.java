/*
 * Immutable value for a released stale lease that holds owner, generation and whether a stale
 * record existed, and implements JobIndex. It provides value-based equals, hashCode and a
 * ReleasedStale(...) string form.
 */
package app.runtime;

import app.support.HashUtils;

public final class ReleasedStaleOutcome implements JobIndex {

    public final LeaseOwner owner;
    public final long generation;
    public final boolean hadStaleRecord;

    public ReleasedStaleOutcome(LeaseOwner owner, long generation, boolean hadStaleRecord) {
        this.owner = owner;
        this.generation = generation;
        this.hadStaleRecord = hadStaleRecord;
    }

    public final long getGeneration() {
        return this.generation;
    }

    public final LeaseOwner getOwner() {
        return this.owner;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReleasedStaleOutcome)) {
            return false;
        }
        ReleasedStaleOutcome releasedStale = (ReleasedStaleOutcome) obj;
        // Owner is compared by reference, so two instances are equal only when they share one
        // LeaseOwner object and also have equal generation and flag.
        return this.owner == releasedStale.owner && this.generation == releasedStale.generation && this.hadStaleRecord == releasedStale.hadStaleRecord;
    }

    @Override
    public final int hashCode() {
        // Mixes owner and generation the same way as ReapedOutcome, then adds Boolean.hashCode of
        // the flag (1231 or 1237) in place of a pid hash; a null owner throws.
        int combined = HashUtils.combine(this.owner.hashCode() * 31, 31, this.generation);
        return Boolean.hashCode(this.hadStaleRecord) + combined;
    }

    @Override
    public final String toString() {
        return "ReleasedStale(owner=" + this.owner + ", generation=" + this.generation + ", hadStaleRecord=" + this.hadStaleRecord + ")";
    }
}
