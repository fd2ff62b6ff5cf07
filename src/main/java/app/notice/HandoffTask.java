/*
 * When its condition yields true, puts the overlay's cursor state into the HANDOFF phase. The
 * owner becomes a new HandOff built from the dismissable flag, title and message, and the gesture
 * lock is cleared. The capsule view is then redrawn if one exists.
 */
package app.notice;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class HandoffTask implements Function0 {
   public final Function0 condition;
   public final PhoneOverlayController controller;
   public final String title;
   public final String message;
   public final boolean dismissable;

   public HandoffTask(Function0 condition, PhoneOverlayController controller, boolean dismissable, String title, String message) {
      this.condition = condition;
      this.controller = controller;
      this.dismissable = dismissable;
      this.title = title;
      this.message = message;
   }

   public final Object invoke() {
      // The result is cast to Boolean and unboxed, so a null or non-Boolean result throws.
      if ((Boolean)this.condition.invoke()) {
         PhoneOverlayWindow overlay = this.controller.window;
         CapsuleState state = overlay.cursorState;
         state.owner = new HandOff(this.dismissable, this.title, this.message);
         state.keyHandle = DotState.HANDOFF;
         state.lock = GestureMode.NONE;
         NoticeView capsule = overlay.capsuleView;
         // The state changes are kept even when no capsule view exists; only the redraw is
         // skipped.
         if (capsule != null) {
            capsule.updateFromModel();
         }
      }

      return Unit.INSTANCE;
   }
}
