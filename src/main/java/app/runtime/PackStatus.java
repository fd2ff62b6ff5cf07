/*
 * Immutable status of a pack, holding its marker, whether its sentinels pass, whether work on it
 * is in progress and whether it is present, with value equality.
 */
package app.runtime;

public final class PackStatus {
   public final PackMarker marker;
   public final boolean sentinelsPass;
   public final boolean inProgress;
   public final boolean present;

   public PackStatus(PackMarker marker, boolean sentinelsPass, boolean inProgress, boolean present) {
      this.marker = marker;
      this.sentinelsPass = sentinelsPass;
      this.inProgress = inProgress;
      this.present = present;
   }

   @Override
   public final boolean equals(Object other) {
      if (this != other) {
         if (!(other instanceof PackStatus)) {
            return false;
         }

         PackStatus status = (PackStatus)other;
         // All four fields must match; the marker is compared by reference and the flags by value.
         if (this.marker != status.marker
            || this.sentinelsPass != status.sentinelsPass
            || this.inProgress != status.inProgress
            || this.present != status.present) {
            return false;
         }
      }

      return true;
   }

   @Override
   public final int hashCode() {
      // Folds the fields with multiplier 31 in the order marker, sentinelsPass, inProgress,
      // present, which are the same fields equals checks, so equal statuses hash alike.
      return Boolean.hashCode(this.present)
         + ((Boolean.hashCode(this.sentinelsPass) + this.marker.hashCode() * 31) * 31 + Boolean.hashCode(this.inProgress)) * 31;
   }

   @Override
   public final String toString() {
      return "PackStatus(marker="
         + this.marker
         + ", sentinelsPass="
         + this.sentinelsPass
         + ", inProgress="
         + this.inProgress
         + ", present="
         + this.present
         + ")";
   }
}
