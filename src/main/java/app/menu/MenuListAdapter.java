package app.menu;

import android.view.LayoutInflater;

import androidx.appcompat.view.menu.MenuAdapter;
import androidx.appcompat.view.menu.MenuBuilder;

/**
 * AppCompat's adapter of a menu's items under the name the copied menu popup uses.
 */
public final class MenuListAdapter extends MenuAdapter {
    public MenuListAdapter(MenuBuilder menu, LayoutInflater inflater, boolean overflowOnly, int itemLayoutRes) {
        super(menu, inflater, overflowOnly, itemLayoutRes);
    }
}
