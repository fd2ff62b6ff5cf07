/*
 * Tap at one point, exposed as a Position through getX and getY, with value equality and hash over
 * both coordinates.
 */
package app.notice;

public final class TapGesture implements Position {
   public final float xCoord;
   public final float yCoord;

   public TapGesture(float xCoord, float yCoord) {
      this.xCoord = xCoord;
      this.yCoord = yCoord;
   }

   @Override
   public float getY() {
      return this.yCoord;
   }

   @Override
   public float getX() {
      return this.xCoord;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof TapGesture)) {
         return false;
      } else {
         TapGesture gesture = (TapGesture)other;
         // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
         if (Float.compare(this.xCoord, gesture.xCoord) != 0) {
            return false;
         } else {
            return Float.compare(this.yCoord, gesture.yCoord) == 0;
         }
      }
   }

   public int hashCode() {
      // Int arithmetic wraps on overflow, which a hash tolerates. For example, x = 1.0 has hash
      // 1065353216, and times 31 it wraps to -1333788672.
      return Float.hashCode(this.xCoord) * 31 + Float.hashCode(this.yCoord);
   }

   public String toString() {
      return "Tap(x=" + this.xCoord + ", y=" + this.yCoord + ")";
   }
}
