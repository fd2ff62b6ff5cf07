/*
 * Immutable float rectangle shaped like Bounds but a separate final type, so a CapsuleRect is
 * never equal to a Bounds with the same edges.
 */
package app.notice;

import com.google.crypto.tink.shaded.protobuf.T_2;

public final class CapsuleRect {
   public final float left;
   public final float top;
   public final float right;
   public final float bottom;

   public CapsuleRect(float left, float top, float right, float bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
   }

   /**
    * Edges are compared left, top, right, bottom with Float.compare, which counts NaN as equal to
    * NaN and 0.0 as different from -0.0.
    */
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof CapsuleRect)) {
         return false;
      } else {
         CapsuleRect rect = (CapsuleRect)other;
         if (Float.compare(this.left, rect.left) != 0) {
            return false;
         } else if (Float.compare(this.top, rect.top) != 0) {
            return false;
         } else if (Float.compare(this.right, rect.right) != 0) {
            return false;
         } else {
            return Float.compare(this.bottom, rect.bottom) == 0;
         }
      }
   }

   public int hashCode() {
      // Hashing begins with left's hash times 31, folds in top and right, and adds bottom's hash
      // last, unmultiplied.
      int result = Float.hashCode(this.left) * 31;
      int mixed = T_2.f(this.top, result, 31);
      result = T_2.f(this.right, mixed, 31);
      return Float.hashCode(this.bottom) + result;
   }

   public String toString() {
      return "CapsuleRect(left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ")";
   }
}
