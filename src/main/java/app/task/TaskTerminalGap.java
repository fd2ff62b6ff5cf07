/*
 * Immutable pair of sequence numbers with value equality over both of them.
 */
package app.task;

public final class TaskTerminalGap {
    public final long fromSequence;
    public final long toSequence;

    public TaskTerminalGap(long fromSequence, long toSequence) {
        this.fromSequence = fromSequence;
        this.toSequence = toSequence;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof TaskTerminalGap)) return false;
        TaskTerminalGap other = (TaskTerminalGap) obj;
        if (this.fromSequence != other.fromSequence) return false;
        return this.toSequence == other.toSequence;
    }

    @Override
    public final int hashCode() {
        // Order matters in the hash: (1, 2) gives 31 × 1 + 2 = 33, while (2, 1) gives 63. Nothing
        // checks that fromSequence is at most toSequence.
        int hc = Long.hashCode(fromSequence);
        return 31 * hc + Long.hashCode(toSequence);
    }

    @Override
    public final String toString() {
        return "TaskTerminalGap(fromSequence=" + fromSequence
                + ", toSequence=" + toSequence + ")";
    }
}
