/*
 * Function0 whose integer kind picks how it updates the overlay. Kind 0 runs the check only while
 * the controller's visible flag is set and its lifecycle state is wanted, and ignores the check's
 * result. The other kinds use the check as a Boolean guard. Kind 1 resets the cursor state to
 * WORKING with no owner and re-enables the window. Kind 2 moves to RECOVERING and any other kind
 * to AWAITING_USER, both unless the phase is HANDOFF, and each branch redraws the capsule if
 * present.
 */
package app.notice;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class StateUpdateTask implements Function0 {
   public final int kind;
   public final Function0 check;
   public final PhoneOverlayController controller;

   public StateUpdateTask(Function0 check, PhoneOverlayController controller, int kind) {
      this.kind = kind;
      this.check = check;
      this.controller = controller;
   }

   /**
    * The two-argument form fixes kind to 0, the gated run of check.
    */
   public StateUpdateTask(PhoneOverlayController controller, Function0 check) {
      this.kind = 0;
      this.controller = controller;
      this.check = check;
   }

   public final Object invoke() {
      PhoneOverlayController target;
      NoticeView capsule;
      switch (this.kind) {
         case 0:
            target = this.controller;
            // Both conditions must hold for the check to run; Unit is returned either way.
            if (target.visibleFlag.get() && ((Lifecycle)target.state.get()).wanted) {
               this.check.invoke();
               return Unit.INSTANCE;
            }

            return Unit.INSTANCE;
         case 1:
            if ((Boolean)this.check.invoke()) {
               PhoneOverlayWindow overlay = this.controller.window;
               CapsuleState state = overlay.cursorState;
               // Kind 1 does not spare HANDOFF: it clears the owner and overwrites the phase
               // unconditionally, unlike kind 2 and the default.
               state.owner = null;
               state.keyHandle = DotState.WORKING;
               state.lock = GestureMode.NONE;
               // Clearing disabled reverses OverlayTask's default branch, which sets it true when
               // the cursor is retired.
               overlay.disabled = false;
               capsule = overlay.capsuleView;
               if (capsule != null) {
                  capsule.updateFromModel();
               }
            }

            return Unit.INSTANCE;
         case 2:
            if ((Boolean)this.check.invoke()) {
               PhoneOverlayWindow overlay = this.controller.window;
               CapsuleState state = overlay.cursorState;
               // A HANDOFF phase and its lock are left untouched, but the capsule is still redrawn
               // below.
               if ((DotState)state.keyHandle != DotState.HANDOFF) {
                  state.keyHandle = DotState.RECOVERING;
                  state.lock = GestureMode.NONE;
               }

               capsule = overlay.capsuleView;
               if (capsule != null) {
                  capsule.updateFromModel();
               }
            }

            return Unit.INSTANCE;
         default:
            if ((Boolean)this.check.invoke()) {
               PhoneOverlayWindow overlay = this.controller.window;
               CapsuleState state = overlay.cursorState;
               // As with RECOVERING, HANDOFF is preserved and only other phases move to
               // AWAITING_USER.
               if ((DotState)state.keyHandle != DotState.HANDOFF) {
                  state.keyHandle = DotState.AWAITING_USER;
                  state.lock = GestureMode.NONE;
               }

               capsule = overlay.capsuleView;
               if (capsule != null) {
                  capsule.updateFromModel();
               }
            }

            return Unit.INSTANCE;
      }
   }
}
