/*
 * Immutable x, y float pair compared with Float.compare and printed as Point(x=..., y=...).
 */
package app.notice;

public final class Point2 {
   public final float xCoord;
   public final float yCoord;

   public Point2(float xCoord, float yCoord) {
      this.xCoord = xCoord;
      this.yCoord = yCoord;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof Point2)) {
         return false;
      } else {
         Point2 point = (Point2)other;
         if (Float.compare(this.xCoord, point.xCoord) != 0) {
            return false;
         } else {
            return Float.compare(this.yCoord, point.yCoord) == 0;
         }
      }
   }

   public int hashCode() {
      // Worked example: (1.0, 0.0) hashes to 1065353216 times 31, which wraps to -1333788672, plus
      // 0.
      return Float.hashCode(this.xCoord) * 31 + Float.hashCode(this.yCoord);
   }

   public String toString() {
      return "Point(x=" + this.xCoord + ", y=" + this.yCoord + ")";
   }
}
