package app.widget;

import android.content.Context;

import androidx.appcompat.widget.MenuPopupWindow;

/**
 * AppCompat's menu popup window, anchored to a view, under the name the copied menu popup uses.
 */
public class Anchored extends MenuPopupWindow {
    public Anchored(Context context, int popupStyleAttr) {
        super(context, null, popupStyleAttr, 0);
    }
}
