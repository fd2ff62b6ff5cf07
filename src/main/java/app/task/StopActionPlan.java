/*
 * Value object keyed by a TaskTurnKey. authenticationRequired exists only as a constant true, so
 * equality depends on the key alone.
 */
package app.task;

public final class StopActionPlan {
    public final TaskTurnKey key;

    public StopActionPlan(TaskTurnKey key) {
        this.key = key;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof StopActionPlan)) return false;
        StopActionPlan that = (StopActionPlan) other;
        return key.equals(that.key);
    }

    @Override
    public final int hashCode() {
        int result = key.hashCode();
        // Mixing in the constant true changes every hash the same way, so the hash stays
        // consistent with a key-only equals.
        result = 31 * result + Boolean.hashCode(true);
        return result;
    }

    @Override
    public final String toString() {
        return "StopActionPlan(key=" + key + ", authenticationRequired=true)";
    }
}
