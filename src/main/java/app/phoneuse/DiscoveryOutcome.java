/*
 * Value pairing a ServiceState with a FailureReason2. Equality compares both fields by reference,
 * and the hash is connection's hash times 31 plus failure's.
 */
package app.phoneuse;

public final class DiscoveryOutcome {
    public final ServiceState connection;
    public final FailureReason2 failure;

    public DiscoveryOutcome(ServiceState connection, FailureReason2 failure) {
        this.connection = connection;
        this.failure = failure;
    }

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DiscoveryOutcome)) {
            return false;
        }
        DiscoveryOutcome other = (DiscoveryOutcome) o;
        if (this.connection != other.connection) {
            return false;
        }
        return this.failure == other.failure;
    }

    public final int hashCode() {
        // Both fields must be non-null here, or hashing throws.
        int hashCode = this.connection.hashCode() * 31;
        return this.failure.hashCode() + hashCode;
    }

    public final String toString() {
        return "DiscoveryOutcome(connection=" + this.connection + ", failure=" + this.failure + ")";
    }
}
