package app.menu;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import androidx.appcompat.view.menu.MenuAdapter;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.view.menu.MenuView;
import androidx.appcompat.view.menu.ShowableListMenu;

/**
 * Base of a menu shown in a popup list: the popup is the menu's presenter, and a click on a list
 * row performs that row's item. AppCompat keeps its own base of this kind package-private, so the
 * popup copied into this package extends this one.
 */
public abstract class MenuPopupBase implements ShowableListMenu, MenuPresenter, AdapterView.OnItemClickListener {
    /** The area the popup's show and hide transitions start from; null for the whole popup. */
    public Rect epicenterBounds;

    /** Whether the popup shows the menu's action items itself. */
    public abstract boolean handlesActionItems();

    /** The menu's items changed. */
    public abstract void updateMenuView();

    public abstract void setForceShowIcon(boolean forceShowIcon);

    public abstract void addMenu(MenuBuilder menu);

    public abstract void setGravity(int gravity);

    public abstract void setAnchorView(View anchor);

    public abstract void setHorizontalOffset(int offset);

    public abstract void setVerticalOffset(int offset);

    public abstract void setShowTitle(boolean showTitle);

    public abstract void setOnDismissListener(PopupWindow.OnDismissListener listener);

    @Override
    public final boolean flagActionItems() {
        return handlesActionItems();
    }

    @Override
    public final void updateMenuView(boolean cleared) {
        updateMenuView();
    }

    /** The popup registers itself with its menu when it is built, so there is nothing to do. */
    @Override
    public void initForMenu(Context context, MenuBuilder menu) {
    }

    /** A popup lists its items in its own list view, not in a menu view of the caller's. */
    @Override
    public MenuView getMenuView(ViewGroup root) {
        throw new UnsupportedOperationException("a menu popup shows its items in its own list");
    }

    @Override
    public boolean expandItemActionView(MenuBuilder menu, MenuItemImpl item) {
        return false;
    }

    @Override
    public boolean collapseItemActionView(MenuBuilder menu, MenuItemImpl item) {
        return false;
    }

    @Override
    public int getId() {
        return 0;
    }

    /** A popup keeps no state across a configuration change. */
    @Override
    public Parcelable onSaveInstanceState() {
        return null;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
    }

    /** Performs the clicked row's item on the menu the list shows. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListAdapter adapter = (ListAdapter) parent.getAdapter();
        // A header row wraps the menu adapter.
        ListAdapter inner = adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
        MenuBuilder menu = ((MenuAdapter) inner).getAdapterMenu();
        menu.performItemAction((MenuItem) adapter.getItem(position), this, 0);
    }

    /** The width of the widest row of [adapter], measured unconstrained, but at most [maxWidth]. */
    public static int measureContentWidth(ListAdapter adapter, Context context, int maxWidth) {
        int widest = 0;
        View row = null;
        int rowType = 0;
        FrameLayout parent = new FrameLayout(context);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < adapter.getCount(); i++) {
            int type = adapter.getItemViewType(i);
            // A row view is reused only for rows of its own type.
            if (type != rowType) {
                rowType = type;
                row = null;
            }
            row = adapter.getView(i, row, parent);
            row.measure(unspecified, unspecified);
            int width = row.getMeasuredWidth();
            if (width >= maxWidth) {
                return maxWidth;
            }
            widest = Math.max(widest, width);
        }
        return widest;
    }
}
