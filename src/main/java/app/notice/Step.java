/*
 * Value record of one drag step: the dragging and started flags plus dx and dy offsets, compared
 * by value.
 */
package app.notice;

import app.common.HashUtils;

import com.google.crypto.tink.shaded.protobuf.T_2;

public final class Step {
   public final boolean dragging;
   public final boolean started;
   public final float dx;
   public final float dy;

   public Step(boolean dragging, boolean started, float dx, float dy) {
      this.dragging = dragging;
      this.started = started;
      this.dx = dx;
      this.dy = dy;
   }

   public boolean equals(Object other) {
      // same starts true and is cleared by any field difference. The booleans compare with != and
      // the floats with Float.compare, so NaN offsets match.
      boolean same = true;
      if (this == other) {
         return true;
      } else if (other instanceof Step) {
         Step step = (Step)other;
         if (this.dragging != step.dragging || this.started != step.started || Float.compare(this.dx, step.dx) != 0 || Float.compare(this.dy, step.dy) != 0) {
            same = false;
         }

         return same;
      } else {
         return false;
      }
   }

   public int hashCode() {
      // Starts from dragging's hash times 31 and mixes in started through HashUtils.mixBoolean,
      // then dx, and finally adds dy's hash.
      return Float.hashCode(this.dy) + T_2.f(this.dx, HashUtils.mixBoolean(Boolean.hashCode(this.dragging) * 31, 31, this.started), 31);
   }

   public String toString() {
      return "Step(dragging=" + this.dragging + ", started=" + this.started + ", dx=" + this.dx + ", dy=" + this.dy + ")";
   }
}
