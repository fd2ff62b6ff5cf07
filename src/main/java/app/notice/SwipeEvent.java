/*
 * Timestamped swipe record with start and end points and a duration. It is an AlertDisposition
 * exposing its timestamp, and it is compared, hashed and printed over all six fields.
 */
package app.notice;

import app.common.HashUtils;

import com.google.crypto.tink.shaded.protobuf.T_2;

public final class SwipeEvent implements AlertDisposition {
   public final long atMillis;
   public final float fromX;
   public final float fromY;
   public final long durationMillis;
   public final float toX;
   public final float toY;

   /**
    * Argument order is timestamp, start point, end point, duration; no value is checked, so
    * negative durations are kept as given.
    */
   public SwipeEvent(long atMillis, float fromX, float fromY, float toX, float toY, long durationMillis) {
      this.atMillis = atMillis;
      this.fromX = fromX;
      this.fromY = fromY;
      this.toX = toX;
      this.toY = toY;
      this.durationMillis = durationMillis;
   }

   @Override
   public long getAtMillis() {
      return this.atMillis;
   }

   public boolean equals(Object other) {
      // Identity returns true at once. Otherwise the six fields are checked in order, any mismatch
      // returns false, and falling through means equal.
      if (this != other) {
         if (!(other instanceof SwipeEvent)) {
            return false;
         }

         SwipeEvent event = (SwipeEvent)other;
         // Float.compare keeps NaN coordinates equal to themselves and treats 0.0 and -0.0 as
         // different.
         if (this.atMillis != event.atMillis || Float.compare(this.fromX, event.fromX) != 0 || Float.compare(this.fromY, event.fromY) != 0 || Float.compare(this.toX, event.toX) != 0 || Float.compare(this.toY, event.toY) != 0 || this.durationMillis != event.durationMillis) {
            return false;
         }
      }

      return true;
   }

   public int hashCode() {
      // Folds the timestamp, then the four coordinates, and finally adds the duration's hash
      // without a multiply.
      int result = Long.hashCode(this.atMillis) * 31;
      int mixed = T_2.f(this.fromX, result, 31);
      result = T_2.f(this.fromY, mixed, 31);
      mixed = T_2.f(this.toX, result, 31);
      result = T_2.f(this.toY, mixed, 31);
      return Long.hashCode(this.durationMillis) + result;
   }

   public String toString() {
      // Fields are appended in declaration order except the duration, which HashUtils.appendLong
      // adds with the closing parenthesis; its String result is returned.
      StringBuilder builder = new StringBuilder();
      builder.append("Swipe(atMillis=");
      builder.append(this.atMillis);
      builder.append(", fromX=");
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
