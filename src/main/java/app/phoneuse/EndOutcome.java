/*
 * Value pairing a FailureReason2 with whether the network was connected. The failure is compared
 * by reference, and the hash is the failure's hash times 31 plus the boolean's.
 */
package app.phoneuse;

public final class EndOutcome {
    public final FailureReason2 failure;
    public final boolean networkConnected;

    public EndOutcome(FailureReason2 failure, boolean networkConnected) {
        this.failure = failure;
        this.networkConnected = networkConnected;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EndOutcome)) {
            return false;
        }
        EndOutcome endOutcome = (EndOutcome) obj;
        return this.failure == endOutcome.failure && this.networkConnected == endOutcome.networkConnected;
    }

    public final int hashCode() {
        return Boolean.hashCode(this.networkConnected) + (this.failure.hashCode() * 31);
    }

    public final String toString() {
        return "End(failure=" + this.failure + ", networkConnected=" + this.networkConnected + ")";
    }
}
