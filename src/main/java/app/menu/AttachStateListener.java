package app.menu;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the anchor of a shown menu popup. Kind 1 serves [StandardMenuPopup]: when the anchor
 * leaves its window, the popup's layout listener is taken off the anchor's view tree, whose
 * observer dies with the window.
 */
public final class AttachStateListener implements View.OnAttachStateChangeListener {
    public final StandardMenuPopup popup;
    public final int kind;

    public AttachStateListener(StandardMenuPopup popup, int kind) {
        this.popup = popup;
        this.kind = kind;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        StandardMenuPopup owner = this.popup;
        ViewTreeObserver observer = owner.viewTreeObserver;
        if (observer != null) {
            if (!observer.isAlive()) {
                observer = v.getViewTreeObserver();
            }
            observer.removeGlobalOnLayoutListener(owner.globalLayoutListener);
            owner.viewTreeObserver = null;
        }
        v.removeOnAttachStateChangeListener(this);
    }
}
