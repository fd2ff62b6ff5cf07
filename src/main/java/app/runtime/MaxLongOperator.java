/*
 * Long update function that raises a value to at least a floor; for example, with floor 10 it
 * turns 7 into 10 and leaves 12 as 12.
 */
package app.runtime;

import java.util.function.LongUnaryOperator;

public final class MaxLongOperator implements LongUnaryOperator {
   public final long floor;

   public MaxLongOperator(long floor) {
      this.floor = floor;
   }

   @Override
   public final long applyAsLong(long value) {
      return Math.max(value, this.floor);
   }
}
