package app.notice;

import app.common.HashUtils;

/**
 * Only the scroll distance and duration vary; the rest, hold and fade timings are fixed.
 */
public final class Plan {
   public final float scrollDistancePx;
   public final long scrollMillis;

   public Plan(float scrollDistancePx, long scrollMillis) {
      this.scrollDistancePx = scrollDistancePx;
      this.scrollMillis = scrollMillis;
   }

   /** The scroll distance, first when a plan is taken apart. */
   public final float component1() {
      return this.scrollDistancePx;
   }

   /** The scroll duration, second when a plan is taken apart. */
   public final long component2() {
      return this.scrollMillis;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (other instanceof Plan) {
         Plan plan = (Plan)other;
         // The fixed timings are equal in every instance, so comparing the two variable fields is
         // enough.
         if (Float.compare(this.scrollDistancePx, plan.scrollDistancePx) == 0) {
            boolean same = true;
            if (this.scrollMillis != plan.scrollMillis) {
               same = false;
            }

            return same;
         }

         return false;
      } else {
         return false;
      }
   }

   public int hashCode() {
      // Fixed timings: rest 1000, hold 1200, fade out 200 and fade in 300 millis.
      return Long.hashCode(300L) + HashUtils.mixLong(HashUtils.mixLong(HashUtils.mixLong(HashUtils.mixLong(Float.hashCode(this.scrollDistancePx) * 31, 31, 1000L), 31, this.scrollMillis), 31, 1200L), 31, 200L);
   }

   public String toString() {
      return "Plan(scrollDistancePx=" + this.scrollDistancePx + ", restMillis=1000, scrollMillis=" + this.scrollMillis + ", holdMillis=1200, fadeOutMillis=200, fadeInMillis=300)";
   }
}
