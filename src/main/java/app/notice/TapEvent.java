/*
 * Timestamped tap at one point with a move duration. It is an AlertDisposition exposing its
 * timestamp, with value equality, hash and text over all four fields.
 */
package app.notice;

import app.common.HashUtils;

import com.google.crypto.tink.shaded.protobuf.T_2;

public final class TapEvent implements AlertDisposition {
   public final long atMillis;
   public final long moveMillis;
   public final float xCoord;
   public final float yCoord;

   /**
    * The timestamp comes first and the move duration last; neither is range-checked.
    */
   public TapEvent(long atMillis, float xCoord, float yCoord, long moveMillis) {
      this.atMillis = atMillis;
      this.xCoord = xCoord;
      this.yCoord = yCoord;
      this.moveMillis = moveMillis;
   }

   @Override
   public long getAtMillis() {
      return this.atMillis;
   }

   public boolean equals(Object other) {
      // Identity returns true. Otherwise any mismatch in timestamp, x, y or move duration returns
      // false, with the floats compared by Float.compare.
      if (this != other) {
         if (!(other instanceof TapEvent)) {
            return false;
         }

         TapEvent event = (TapEvent)other;
         if (this.atMillis != event.atMillis || Float.compare(this.xCoord, event.xCoord) != 0 || Float.compare(this.yCoord, event.yCoord) != 0 || this.moveMillis != event.moveMillis) {
            return false;
         }
      }

      return true;
   }

   public int hashCode() {
      // Starts from the timestamp's hash times 31, folds in x and y, and adds the move duration's
      // hash last.
      int result = Long.hashCode(this.atMillis) * 31;
      int mixed = T_2.f(this.xCoord, result, 31);
      result = T_2.f(this.yCoord, mixed, 31);
      return Long.hashCode(this.moveMillis) + result;
   }

   public String toString() {
      // Unlike TapGesture and TapInput, the text starts with the timestamp and ends with
      // moveMillis, appended through HashUtils.appendLong.
      StringBuilder builder = new StringBuilder();
      builder.append("Tap(atMillis=");
      builder.append(this.atMillis);
      builder.append(", x=");
      builder.append(this.xCoord);
      builder.append(", y=");
      builder.append(this.yCoord);
      builder.append(", moveMillis=");
      return HashUtils.appendLong(builder, this.moveMillis, ")");
   }
}
