/*
 * Media3 metadata entry wrapping a list of Segment spans. The constructor rejects lists whose
 * spans overlap when taken in list order. Equality, hashing and text form all delegate to the
 * list.
 */
package app.media;

import androidx.media3.common.Metadata;

import androidx.media3.common.util.Assertions;

import java.util.ArrayList;

public final class SlowMotion implements Metadata.Entry {
   public final ArrayList segments;

   public SlowMotion(ArrayList segments) {
      // The caller's list is stored as is, without a copy, and before validation runs.
      this.segments = segments;
      // segments must not overlap
      boolean overlapping;
      // Empty and single-element lists never count as overlapping.
      if (!segments.isEmpty()) {
         scan: {
            long previousEnd = ((Segment)segments.get(0)).endTimeMs;
            int index = 1;

            while (true) {
               if (index >= segments.size()) {
                  overlapping = false;
                  break scan;
               }

               // Each start is compared with the end of the segment just before it, so spans must
               // also be in ascending order. [0,500) then [500,900) passes, since 500 < 500 is
               // false. [0,500) then [400,900) fails, and [500,900) then [0,400) fails too.
               if (((Segment)segments.get(index)).startTimeMs < previousEnd) {
                  overlapping = true;
                  break;
               }

               previousEnd = ((Segment)segments.get(index)).endTimeMs;
               index++;
            }
         }
      } else {
         overlapping = false;
      }

      // true ^ overlapping is the negation of overlapping, so checkArgument throws
      // IllegalArgumentException exactly when an overlap was found.
      Assertions.checkArgument(true ^ overlapping);
   }

   public final boolean equals(Object other) {
      boolean equal = true;
      if (this != other) {
         boolean sameClass;
         if (other != null && SlowMotion.class == other.getClass()) {
            sameClass = true;
         } else {
            sameClass = false;
         }

         equal = sameClass;
         if (sameClass) {
            SlowMotion that = (SlowMotion)other;
            equal = sameClass;
            if (!this.segments.equals(that.segments)) {
               equal = false;
            }
         }
      }

      return equal;
   }

   public final int hashCode() {
      return this.segments.hashCode();
   }

   public final String toString() {
      return "SlowMotion: segments=" + this.segments;
   }
}
