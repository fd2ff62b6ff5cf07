/*
 * When its condition yields true, sets the cursor state's text and phase, then clears the gesture
 * lock and redraws the capsule. The phase is NEEDS_YOU when the user is needed and WORKING
 * otherwise. In HANDOFF the text and phase are kept, though the redraw still happens.
 */
package app.notice;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class StatusTask implements Function0 {
   public final Function0 condition;
   public final PhoneOverlayController controller;
   public final String text;
   public final boolean needsUser;

   public StatusTask(Function0 condition, PhoneOverlayController controller, String text, boolean needsUser) {
      this.condition = condition;
      this.controller = controller;
      this.text = text;
      this.needsUser = needsUser;
   }

   public final Object invoke() {
      // The condition result is unboxed as a Boolean, so a null result throws.
      if ((Boolean)this.condition.invoke()) {
         PhoneOverlayWindow overlay = this.controller.window;
         CapsuleState state = overlay.cursorState;
         // This guard means a status update from this task cannot replace an active handoff.
         if ((DotState)state.keyHandle != DotState.HANDOFF) {
            state.config = this.text;
            DotState phase;
            if (this.needsUser) {
               phase = DotState.NEEDS_YOU;
            } else {
               phase = DotState.WORKING;
            }

            state.keyHandle = phase;
            state.lock = GestureMode.NONE;
         }

         NoticeView capsule = overlay.capsuleView;
         if (capsule != null) {
            capsule.updateFromModel();
         }
      }

      return Unit.INSTANCE;
   }
}
