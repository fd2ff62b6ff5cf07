/*
 * Value describing one piece of evidence for the phone-use service: network epoch, discovery
 * round, endpoint revision and a lease expiry time in monotonic milliseconds. Equality compares
 * all four longs, the hash combines all four, and toString lists them by name.
 */
package app.phoneuse;

import app.common.HashUtils;
import com.google.crypto.tink.shaded.protobuf.T_2;

public final class PhoneUseServiceEvidence {
    public final long discoveryRound;
    public final long endpointRevision;
    public final long leaseExpiresAtMonotonicMs;
    public final long networkEpoch;

    public PhoneUseServiceEvidence(long networkEpoch, long discoveryRound, long endpointRevision, long leaseExpiresAtMonotonicMs) {
        this.networkEpoch = networkEpoch;
        this.discoveryRound = discoveryRound;
        this.endpointRevision = endpointRevision;
        this.leaseExpiresAtMonotonicMs = leaseExpiresAtMonotonicMs;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PhoneUseServiceEvidence)) {
            return false;
        }
        PhoneUseServiceEvidence other = (PhoneUseServiceEvidence) obj;
        return this.networkEpoch == other.networkEpoch && this.discoveryRound == other.discoveryRound && this.endpointRevision == other.endpointRevision && this.leaseExpiresAtMonotonicMs == other.leaseExpiresAtMonotonicMs;
    }

    public final int hashCode() {
        // networkEpoch's hash times 31 is folded with discoveryRound, then with endpointRevision,
        // using HashUtils.combine and a factor of 31, and the lease hash is added last.
        return Long.hashCode(this.leaseExpiresAtMonotonicMs) + HashUtils.combine(HashUtils.combine(Long.hashCode(this.networkEpoch) * 31, 31, this.discoveryRound), 31, this.endpointRevision);
    }

    public final String toString() {
        // The fields appear in the order networkEpoch, discoveryRound, endpointRevision,
        // leaseExpiresAtMonotonicMs.
        StringBuilder sb = T_2.o(this.networkEpoch, "PhoneUseServiceEvidence(networkEpoch=", ", discoveryRound=");
        sb.append(this.discoveryRound);
        HashUtils.appendBetween(sb, ", endpointRevision=", this.endpointRevision, ", leaseExpiresAtMonotonicMs=");
        return HashUtils.finish(sb, this.leaseExpiresAtMonotonicMs, ")");
    }
}
