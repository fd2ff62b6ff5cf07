/*
 * Immutable value for a reaped process that holds owner, generation and pid and implements
 * JobIndex. Equality compares owner by reference and the two longs by value. toString renders a
 * Reaped(...) form.
 */
package app.runtime;

import app.support.HashUtils;

public final class ReapedOutcome implements JobIndex {

    public final LeaseOwner owner;
    public final long generation;
    public final long pid;

    public ReapedOutcome(LeaseOwner owner, long generation, long pid) {
        this.owner = owner;
        this.generation = generation;
        this.pid = pid;
    }

    public final LeaseOwner getOwner() {
        return this.owner;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReapedOutcome)) {
            return false;
        }
        ReapedOutcome reaped = (ReapedOutcome) obj;
        return this.owner == reaped.owner && this.generation == reaped.generation && this.pid == reaped.pid;
    }

    @Override
    public final int hashCode() {
        // Adds Long.hashCode(pid) to the combined owner and generation hash, so equal instances
        // hash alike. A null owner throws here.
        return Long.hashCode(this.pid) + HashUtils.combine(this.owner.hashCode() * 31, 31, this.generation);
    }

    @Override
    public final String toString() {
        return "Reaped(owner=" + this.owner + ", generation=" + this.generation + ", pid=" + this.pid + ")";
    }
}
