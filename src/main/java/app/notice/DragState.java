/*
 * Per-drag record: a fixed touch slop, start and last positions, and a moved flag.
 */
package app.notice;

public final class DragState {
   public final float touchSlop;
   public boolean hasMoved;
   public float startX;
   public float startY;
   public float lastX;
   public float lastY;

   public DragState(float touchSlop) {
      this.touchSlop = touchSlop;
   }
}
