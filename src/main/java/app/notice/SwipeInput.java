/*
 * Swipe request as an InputEvent: start and end points plus a duration, with value equality over
 * all five fields.
 */
package app.notice;

import app.common.HashUtils;

import com.google.crypto.tink.shaded.protobuf.T_2;

public final class SwipeInput implements InputEvent {
   public final float fromX;
   public final float fromY;
   public final long durationMillis;
   public final float toX;
   public final float toY;

   /**
    * Takes the duration last. Nothing is validated, so any floats and any long, including
    * negatives, are stored as given.
    */
   public SwipeInput(float fromX, float fromY, float toX, float toY, long durationMillis) {
      this.fromX = fromX;
      this.fromY = fromY;
      this.toX = toX;
      this.toY = toY;
      this.durationMillis = durationMillis;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof SwipeInput)) {
         return false;
      } else {
         SwipeInput input = (SwipeInput)other;
         // Float.compare makes NaN coordinates match and separates 0.0 from -0.0; the duration is
         // compared with ==.
         if (Float.compare(this.fromX, input.fromX) != 0) {
            return false;
         } else if (Float.compare(this.fromY, input.fromY) != 0) {
            return false;
         } else if (Float.compare(this.toX, input.toX) != 0) {
            return false;
         } else if (Float.compare(this.toY, input.toY) != 0) {
            return false;
         } else {
            return this.durationMillis == input.durationMillis;
         }
      }
   }

   public int hashCode() {
      // Hash combines fromX, fromY, toX and toY in order, then adds the duration's hash without a
      // multiply.
      int result = Float.hashCode(this.fromX) * 31;
      int mixed = T_2.f(this.fromY, result, 31);
      result = T_2.f(this.toX, mixed, 31);
      mixed = T_2.f(this.toY, result, 31);
      return Long.hashCode(this.durationMillis) + mixed;
   }

   public String toString() {
      // The printed text matches SwipeGesture's format exactly, beginning with Swipe(fromX=.
      StringBuilder builder = new StringBuilder();
      builder.append("Swipe(fromX=");
      builder.append(this.fromX);
      builder.append(", fromY=");
      builder.append(this.fromY);
      builder.append(", toX=");
      builder.append(this.toX);
      builder.append(", toY=");
      builder.append(this.toY);
      builder.append(", durationMillis=");
      return HashUtils.appendLong(builder, this.durationMillis, ")");
   }
}
