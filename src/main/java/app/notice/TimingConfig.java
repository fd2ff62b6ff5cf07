/*
 * Holds a single label gap in pixels. The timings shown in toString and hashCode are fixed
 * constants, so equality depends on the gap alone.
 */
package app.notice;

import app.common.HashUtils;

public final class TimingConfig {
   public final float labelGapPx;

   public TimingConfig(float labelGapPx) {
      this.labelGapPx = labelGapPx;
   }

   /**
    * Only labelGapPx is compared, using Float.compare, so any two configs with the same gap are
    * equal.
    */
   public boolean equals(Object other) {
      if (this != other) {
         if (!(other instanceof TimingConfig)) {
            return false;
         }

         TimingConfig config = (TimingConfig)other;
         if (Float.compare(this.labelGapPx, config.labelGapPx) != 0) {
            return false;
         }
      }

      return true;
   }

   public int hashCode() {
      // Fixed timings: move, ripple, label hold, label fade and trail hold millis.
      return Float.hashCode(this.labelGapPx) + HashUtils.mixLong(HashUtils.mixLong(HashUtils.mixLong(HashUtils.mixLong(Long.hashCode(250L) * 31, 31, 320L), 31, 1200L), 31, 200L), 31, 200L);
   }

   public String toString() {
      // The five timing values are literal text; only labelGapPx varies between instances.
      return "Timing(moveMillis=250, rippleMillis=320, labelHoldMillis=1200, labelFadeMillis=200, trailHoldMillis=200, labelGapPx=" + this.labelGapPx + ")";
   }
}
