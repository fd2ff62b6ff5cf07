/*
 * Runs one overlay action on a controller, chosen by the integer kind fixed at construction. Kinds
 * 0 and 5 redraw the capsule, and kind 5 first sets the gesture lock to waiting unless the phase
 * is HANDOFF. Kind 1 unblocks and reattaches the capsule and ensures the cursor view. Kinds 2, 4
 * and 6 sync visibility, and kind 3 runs the idle check with errors routed to ApsLocator. Any
 * other value retires the cursor view.
 */
package app.notice;

import android.util.Log;

import kotlin.Unit;
import app.galretec.util.ApsLocator;

import kotlin.jvm.functions.Function0;

public final class OverlayTask implements Function0 {
   public final int kind;
   public final PhoneOverlayController controller;

   public OverlayTask(PhoneOverlayController controller, int kind) {
      this.kind = kind;
      this.controller = controller;
   }

   // Runs one of the overlay actions, selected by kind.
   public final Object invoke() {
      switch(this.kind) {
      case 0:
         PhoneOverlayWindow overlay = this.controller.window;
         NoticeView capsule = overlay.capsuleView;
         if (capsule != null) {
            capsule.updateFromModel();
         }

         return Unit.INSTANCE;
      case 1:
         overlay = this.controller.window;
         // The blocked flag is cleared first, so the reattach and the cursor check run with it
         // already false.
         overlay.capsuleState.blocked = false;
         overlay.reattachCapsule();
         overlay.ensureCursorView();
         break;
      case 2:
         this.controller.syncVisibility();
         break;
      case 3:
         PhoneOverlayController target = this.controller;

         // A Throwable from checkIdle is handed to ApsLocator.wrapException, that call's result is
         // ignored, and Unit is returned.
         try {
            target.checkIdle();
            return Unit.INSTANCE;
         } catch (Throwable error) {
            ApsLocator.wrapException(error);
            return Unit.INSTANCE;
         }
      case 4:
         this.controller.syncVisibility();
         break;
      case 5:
         overlay = this.controller.window;
         CapsuleState state = overlay.cursorState;
         // A HANDOFF phase keeps its lock; any other phase is set to wait for the model before the
         // redraw.
         if ((DotState)state.keyHandle != DotState.HANDOFF) {
            state.lock = GestureMode.WAITING_FOR_MODEL;
         }

         NoticeView noticeView = overlay.capsuleView;
         if (noticeView != null) {
            noticeView.updateFromModel();
         }

         return Unit.INSTANCE;
      case 6:
         this.controller.syncVisibility();
         break;
      default:
         // Retirement sets disabled first, then removes the cursor view immediately. It then
         // clears both cursor references, the pending hide callback and the session start time,
         // and logs the event.
         PhoneOverlayWindow window = this.controller.window;
         window.disabled = true;
         CursorView cursor = window.cursorView;
         if (cursor != null) {
            // removeViewImmediate can throw, for example when the view is not attached. The error
            // is passed to ApsLocator and the rest of the cleanup still runs.
            try {
               window.windowManager.removeViewImmediate(cursor);
            } catch (Throwable error) {
               ApsLocator.wrapException(error);
            }
         }

         // Both references are cleared even when removal failed, so the window holds no cursor
         // view afterwards.
         window.cursorView = null;
         window.pendingCursorView = null;
         window.mainHandler.removeCallbacks(window.pendingHideTask);
         window.sessionStartStore.lastStartedAt = null;
         Log.i("keva-phone-overlay", "PU5A_OVERLAY_CURSOR_RETIRED_FOR_HANDOFF");
      }

      return Unit.INSTANCE;
   }
}
