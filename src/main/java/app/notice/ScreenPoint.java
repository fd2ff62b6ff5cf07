/*
 * Immutable screen coordinate pair with value equality and a matching hash.
 */
package app.notice;

public final class ScreenPoint {
   public final float screenX;
   public final float screenY;

   public ScreenPoint(float screenX, float screenY) {
      this.screenX = screenX;
      this.screenY = screenY;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ScreenPoint)) {
         return false;
      } else {
         ScreenPoint point = (ScreenPoint)other;
         // Float.compare separates 0.0 from -0.0 and lets NaN equal NaN.
         if (Float.compare(this.screenX, point.screenX) != 0) {
            return false;
         } else {
            return Float.compare(this.screenY, point.screenY) == 0;
         }
      }
   }

   public int hashCode() {
      // The hash keeps the signed-zero split from equals. (0.0, 0.0) hashes to 0, but (-0.0, 0.0)
      // hashes to -2147483648, because -0.0's bits are 0x80000000 and 31 times that wraps back to
      // the same value.
      return Float.hashCode(this.screenX) * 31 + Float.hashCode(this.screenY);
   }

   public String toString() {
      return "ScreenPoint(x=" + this.screenX + ", y=" + this.screenY + ")";
   }
}
