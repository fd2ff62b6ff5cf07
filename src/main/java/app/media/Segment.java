/*
 * Immutable time span in milliseconds paired with a speed divisor. The constructor validates the
 * span before any field is set. Equality and hashing cover all three fields.
 */
package app.media;

import androidx.media3.common.util.Util;

import com.google.crypto.tink.shaded.protobuf.T_2;
import androidx.media3.common.util.Assertions;

import java.util.Locale;
import java.util.Objects;

public final class Segment {
   public final long endTimeMs;
   public final int speedDivisor;
   public final long startTimeMs;

   public Segment(int speedDivisor, long startTimeMs, long endTimeMs) {
      boolean valid;
      // Start must be strictly before end, so equal values give false. The result goes to checkArgument
      // before any field is set.
      if (startTimeMs < endTimeMs) {
         valid = true;
      } else {
         valid = false;
      }

      // On a false flag, media3's checkArgument throws IllegalArgumentException, so no Segment
      // with an empty or reversed span is ever built; speedDivisor gets no check.
      Assertions.checkArgument(valid);
      this.startTimeMs = startTimeMs;
      this.endTimeMs = endTimeMs;
      this.speedDivisor = speedDivisor;
   }

   public final boolean equals(Object other) {
      boolean equal = true;
      if (this != other) {
         boolean sameClass;
         if (other != null && Segment.class == other.getClass()) {
            sameClass = true;
         } else {
            sameClass = false;
         }

         equal = sameClass;
         if (sameClass) {
            Segment that = (Segment)other;
            if (this.startTimeMs != that.startTimeMs
               || this.endTimeMs != that.endTimeMs
               || this.speedDivisor != that.speedDivisor) {
               equal = false;
            }
         }
      }

      return equal;
   }

   public final int hashCode() {
      // Hashes the same three fields that equals compares, so equal segments always share a hash
      // code.
      return Objects.hash(this.startTimeMs, this.endTimeMs, this.speedDivisor);
   }

   public final String toString() {
      String buildInfo = Util.DEVICE_DEBUG_INFO;
      Locale locale = Locale.US;
      return T_2.o(this.startTimeMs, "Segment: startTimeMs=", ", endTimeMs=").append(this.endTimeMs).append(", speedDivisor=").append(this.speedDivisor).toString();
   }
}
