/*
 * Immutable value holding the four float edges of a rectangle. Two instances are equal only when
 * every edge matches under Float.compare.
 */
package app.notice;

import com.google.crypto.tink.shaded.protobuf.T_2;

public final class Bounds {
   public final float left;
   public final float top;
   public final float right;
   public final float bottom;

   public Bounds(float left, float top, float right, float bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
   }

   /**
    * Checks the edges in the order left, top, right, bottom and stops at the first difference.
    * Float.compare treats NaN as equal to NaN and keeps 0.0 apart from -0.0, unlike ==, so an
    * instance with NaN edges still equals itself.
    */
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof Bounds)) {
         return false;
      } else {
         Bounds bounds = (Bounds)other;
         if (Float.compare(this.left, bounds.left) != 0) {
            return false;
         } else if (Float.compare(this.top, bounds.top) != 0) {
            return false;
         } else if (Float.compare(this.right, bounds.right) != 0) {
            return false;
         } else {
            return Float.compare(this.bottom, bounds.bottom) == 0;
         }
      }
   }

   public int hashCode() {
      // Starts from left's hash times 31, folds in top and right, and ends by adding bottom's hash
      // without a further multiply.
      int result = Float.hashCode(this.left) * 31;
      int mixed = T_2.f(this.top, result, 31);
      result = T_2.f(this.right, mixed, 31);
      return Float.hashCode(this.bottom) + result;
   }

   public String toString() {
      return "Bounds(left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ")";
   }
}
