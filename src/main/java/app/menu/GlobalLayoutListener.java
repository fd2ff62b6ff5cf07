package app.menu;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Follows the anchor of a shown menu popup as the window lays out again. Kind 1 serves
 * [StandardMenuPopup]: a modeless popup whose anchor is gone or hidden is dismissed, and otherwise
 * shown again so that it moves with the anchor.
 */
public final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final StandardMenuPopup popup;
    public final int kind;

    public GlobalLayoutListener(StandardMenuPopup popup, int kind) {
        this.popup = popup;
        this.kind = kind;
    }

    @Override
    public void onGlobalLayout() {
        StandardMenuPopup owner = this.popup;
        if (!owner.isShowing() || owner.popup.isModal()) {
            return;
        }
        View anchor = owner.shownAnchor;
        if (anchor == null || !anchor.isShown()) {
            owner.dismiss();
        } else {
            owner.popup.show();
        }
    }
}
