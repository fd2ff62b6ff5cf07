/*
 * Swipe from one point to another with a duration but no timestamp. It is exposed as a Position
 * through its starting point and compared and hashed by value over all five fields.
 */
package app.notice;

import app.common.HashUtils;

import com.google.crypto.tink.shaded.protobuf.T_2;

public final class SwipeGesture implements Position {
   public final float fromX;
   public final float fromY;
   public final long durationMillis;
   public final float toX;
   public final float toY;

   public SwipeGesture(float fromX, float fromY, float toX, float toY, long durationMillis) {
      this.fromX = fromX;
      this.fromY = fromY;
      this.toX = toX;
      this.toY = toY;
      this.durationMillis = durationMillis;
   }

   /**
    * getY and getX report the start point, not the end, so a Position user sees where the swipe
    * begins.
    */
   @Override
   public float getY() {
      return this.fromY;
   }

   @Override
   public float getX() {
      return this.fromX;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof SwipeGesture)) {
         return false;
      } else {
         SwipeGesture gesture = (SwipeGesture)other;
         // Coordinates compare with Float.compare, which treats NaN as equal to NaN and 0.0 as
         // different from -0.0. The duration compares with ==.
         if (Float.compare(this.fromX, gesture.fromX) != 0) {
            return false;
         } else if (Float.compare(this.fromY, gesture.fromY) != 0) {
            return false;
         } else if (Float.compare(this.toX, gesture.toX) != 0) {
            return false;
         } else if (Float.compare(this.toY, gesture.toY) != 0) {
            return false;
         } else {
            return this.durationMillis == gesture.durationMillis;
         }
      }
   }

   public int hashCode() {
      // Starts from fromX's hash times 31, folds in the other coordinates, and adds the duration's
      // hash last.
      int result = Float.hashCode(this.fromX) * 31;
      int mixed = T_2.f(this.fromY, result, 31);
      result = T_2.f(this.toX, mixed, 31);
      mixed = T_2.f(this.toY, result, 31);
      return Long.hashCode(this.durationMillis) + mixed;
   }

   public String toString() {
      // Produces exactly the same text as SwipeInput for the same values, so the two types read
      // alike in logs.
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
