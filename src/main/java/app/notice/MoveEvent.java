/*
 * Timestamped record of a move from one point to another. It is an AlertDisposition whose
 * getAtMillis returns the timestamp, and it is compared and hashed by value over all five fields.
 */
package app.notice;

import com.google.crypto.tink.shaded.protobuf.T_2;

public final class MoveEvent implements AlertDisposition {
   public final long atMillis;
   public final float fromX;
   public final float fromY;
   public final float toX;
   public final float toY;

   /**
    * Argument order differs from field order: the four coordinates come first and the timestamp
    * last, whereas SwipeEvent and TapEvent take the timestamp first.
    */
   public MoveEvent(float fromX, float fromY, float toX, float toY, long atMillis) {
      this.atMillis = atMillis;
      this.fromX = fromX;
      this.fromY = fromY;
      this.toX = toX;
      this.toY = toY;
   }

   @Override
   public long getAtMillis() {
      return this.atMillis;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof MoveEvent)) {
         return false;
      } else {
         MoveEvent event = (MoveEvent)other;
         // The long timestamp is compared with != and the floats with Float.compare, so NaN
         // coordinates still match and 0.0 differs from -0.0.
         if (this.atMillis != event.atMillis) {
            return false;
         } else if (Float.compare(this.fromX, event.fromX) != 0) {
            return false;
         } else if (Float.compare(this.fromY, event.fromY) != 0) {
            return false;
         } else if (Float.compare(this.toX, event.toX) != 0) {
            return false;
         } else {
            return Float.compare(this.toY, event.toY) == 0;
         }
      }
   }

   public int hashCode() {
      // Starts from the timestamp's hash times 31 and folds in the coordinates in field order. The
      // last one, toY, is added without a multiply.
      int result = Long.hashCode(this.atMillis) * 31;
      int mixed = T_2.f(this.fromX, result, 31);
      result = T_2.f(this.fromY, mixed, 31);
      mixed = T_2.f(this.toX, result, 31);
      return Float.hashCode(this.toY) + mixed;
   }

   public String toString() {
      return "Move(atMillis=" + this.atMillis + ", fromX=" + this.fromX + ", fromY=" + this.fromY + ", toX=" + this.toX + ", toY=" + this.toY + ")";
   }
}
