/*
 * Long-press handler for a NoticeView that dismisses the view only while its model is in the
 * HANDOFF phase and not yet dismissed.
 */
package app.notice;

import android.view.View;

public final class LongClickListener implements View.OnLongClickListener {
   public final NoticeView noticeView;

   public LongClickListener(NoticeView noticeView) {
      this.noticeView = noticeView;
   }

   public final boolean onLongClick(View view) {
      NoticeView notice = this.noticeView;
      DotState phase = (DotState)notice.model.keyHandle;
      DotState handoff = DotState.HANDOFF;
      // Every other case returns false, leaving the press unconsumed. This includes a second long
      // press after dismissal.
      if (phase == handoff && !notice.dismissed) {
         notice.dismissed = true;
         notice.updateFromModel();
         return true;
      } else {
         return false;
      }
   }
}
