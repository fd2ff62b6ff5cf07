/*
 * Immutable media3 metadata entry holding a capture frame rate and a temporal layer count, with
 * value equality and hashing over both fields.
 */
package app.media;

import androidx.media3.common.Metadata;

public final class FrameRateSettings implements Metadata.Entry {
   public final float captureFrameRate;
   public final int temporalLayerCount;

   public FrameRateSettings(float captureFrameRate, int temporalLayerCount) {
      this.captureFrameRate = captureFrameRate;
      this.temporalLayerCount = temporalLayerCount;
   }

   public final boolean equals(Object other) {
      boolean equal = true;
      if (this != other) {
         boolean sameClass;
         if (other != null && FrameRateSettings.class == other.getClass()) {
            sameClass = true;
         } else {
            sameClass = false;
         }

         equal = sameClass;
         if (sameClass) {
            FrameRateSettings that = (FrameRateSettings)other;
            if (this.captureFrameRate != that.captureFrameRate || this.temporalLayerCount != that.temporalLayerCount) {
               equal = false;
            }
         }
      }

      return equal;
   }

   public final int hashCode() {
      // Seeds with 527, which is 17 * 31, then folds in the count. For rate 0.0f, whose float hash
      // is 0, and count 2: (0 + 527) * 31 + 2 = 16339.
      return (Float.valueOf(this.captureFrameRate).hashCode() + 527) * 31 + this.temporalLayerCount;
   }

   public final String toString() {
      return "smta: captureFrameRate=" + this.captureFrameRate + ", svcTemporalLayerCount=" + this.temporalLayerCount;
   }
}
