/*
 * Tap request as an InputEvent at one point, equal to another TapInput with the same coordinates.
 */
package app.notice;

public final class TapInput implements InputEvent {
   public final float xCoord;
   public final float yCoord;

   public TapInput(float xCoord, float yCoord) {
      this.xCoord = xCoord;
      this.yCoord = yCoord;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof TapInput)) {
         return false;
      } else {
         TapInput input = (TapInput)other;
         // Both coordinates compare with Float.compare, so NaN matches NaN and 0.0 differs from
         // -0.0.
         if (Float.compare(this.xCoord, input.xCoord) != 0) {
            return false;
         } else {
            return Float.compare(this.yCoord, input.yCoord) == 0;
         }
      }
   }

   public int hashCode() {
      return Float.hashCode(this.xCoord) * 31 + Float.hashCode(this.yCoord);
   }

   public String toString() {
      // Gives the same text as TapGesture's toString, Tap(x=..., y=...), built with a
      // StringBuilder instead of concatenation.
      StringBuilder builder = new StringBuilder();
      builder.append("Tap(x=");
      builder.append(this.xCoord);
      builder.append(", y=");
      builder.append(this.yCoord);
      builder.append(")");
      return builder.toString();
   }
}
