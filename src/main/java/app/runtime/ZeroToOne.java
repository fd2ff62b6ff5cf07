/*
 * Maps 0 to 1 and leaves every other int unchanged, so 0 becomes 1 and -3 stays -3. Both kind
 * branches behave identically.
 */
package app.runtime;

import java.util.function.IntUnaryOperator;

public final class ZeroToOne implements IntUnaryOperator {
   public final int kind;

   public ZeroToOne(int kind) {
      this.kind = kind;
   }

   @Override // java.util.function.IntUnaryOperator
   public final int applyAsInt(int i) {
      int kind = this.kind;
      if (kind == 0) {
         if (i == 0) {
            return 1;
         }
         return i;
      }
      if (i == 0) {
         return 1;
      }
      return i;
   }
}
