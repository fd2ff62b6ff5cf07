package app.widget;

import android.content.Context;

/**
 * The menu popup window that the copied menu popup builds, under the name it uses.
 */
public final class FilterMapper extends Anchored {
    public FilterMapper(Context context, int popupStyleAttr) {
        super(context, popupStyleAttr);
    }
}
