/*
 * Shows a MenuBuilder's items as a modal drop-down list anchored to a view, and registers itself
 * as that menu's presenter so that closing the menu dismisses the list. Setters only store
 * gravity, anchor, title flag, listeners and offsets, and show() applies them to the popup before
 * displaying it. show() also hooks layout and attach listeners onto the anchor, and onDismiss()
 * removes them again. Choosing a submenu closes this menu and reopens the submenu through a
 * separate helper at the same offsets. After one dismissal the instance cannot be shown again.
 */
package app.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.view.menu.SubMenuBuilder;

import app.widget.Anchored;
import app.widget.FilterMapper;

public final class StandardMenuPopup extends MenuPopupBase implements PopupWindow.OnDismissListener, View.OnKeyListener {
    public final GlobalLayoutListener globalLayoutListener;
    public final AttachStateListener attachStateListener;
    public final int popupStyleAttr;
    public final Context context;
    public final boolean overflowOnly;
    public View anchor;
    public int dropDownGravity;
    public boolean forceShowIcon;
    public MenuPresenter.Callback callback;
    public ViewTreeObserver viewTreeObserver;
    public PopupWindow.OnDismissListener onDismissListener;
    public final FilterMapper popup;
    public final MenuListAdapter adapter;
    public final MenuBuilder menu;
    public final int contentWidth;
    /**
     * Set by onDismiss() and never cleared, so isShowing() stays false and show() throws from then
     * on.
     */
    public boolean dismissed;
    /**
     * Anchor captured by show(); submenus and listener removal use this one, not the settable
     * anchor field.
     */
    public View shownAnchor;
    public int measuredWidth;
    /**
     * Cache flag for measuredWidth; updateMenuView() clears it so the next show() measures again
     * after the menu contents change.
     */
    public boolean widthMeasured;

    public StandardMenuPopup(Context context, MenuBuilder menu, View anchor, int popupStyleAttr, boolean overflowOnly) {
        this.globalLayoutListener = new GlobalLayoutListener(this, 1);
        this.attachStateListener = new AttachStateListener(this, 1);
        this.dropDownGravity = 0;
        this.context = context;
        this.menu = menu;
        this.overflowOnly = overflowOnly;
        LayoutInflater inflater = LayoutInflater.from(context);
        this.adapter = new MenuListAdapter(menu, inflater, overflowOnly, 2131427347);
        this.popupStyleAttr = popupStyleAttr;
        Resources resources = context.getResources();
        // Cap handed to width measurement, the larger of half the display width and a dimension
        // resource; e.g. a 1080-pixel-wide display gives 540 unless the resource value is larger.
        this.contentWidth = Math.max(resources.getDisplayMetrics().widthPixels / 2, resources.getDimensionPixelSize(2131099671));
        this.anchor = anchor;
        this.popup = new FilterMapper(context, popupStyleAttr);
        // Registering as a presenter makes the menu call onCloseMenu and updateMenuView on this
        // object.
        menu.addMenuPresenter(this, context);
    }

    @Override
    public final boolean handlesActionItems() {
        return false;
    }

    @Override
    public final void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
        // Closes reported for any other menu are ignored entirely, and the callback is not told
        // about them either.
        if (menu != this.menu) {
            return;
        }
        this.dismiss();
        MenuPresenter.Callback cb = this.callback;
        if (cb != null) {
            cb.onCloseMenu(menu, allMenusAreClosing);
        }
    }

    @Override
    public final boolean onSubMenuSelected(SubMenuBuilder subMenu) {
        // A submenu with no visible items returns false without closing this menu.
        if (subMenu.hasVisibleItems()) {
            View anchorView = this.shownAnchor;
            int n = this.popupStyleAttr;
            Context ctx = this.context;
            boolean rtl = this.overflowOnly;
            // The helper gets this popup's overflowOnly flag and style attribute, so the submenu
            // is styled like its parent.
            MenuPopupHelper helper = new MenuPopupHelper(ctx, subMenu, anchorView, rtl, n, 0);
            MenuPresenter.Callback cb = this.callback;
            helper.setPresenterCallback(cb);
            int size = subMenu.size();
            boolean hasIcon = false;
            // Stops at the first visible item with an icon; e.g. items [hidden with icon, visible
            // without, visible with icon] stop at index 2 and force icons on.
            for (int i = 0; ; i++) {
                if (i >= size) {
                    break;
                }
                MenuItem mi = subMenu.getItem(i);
                if (mi.isVisible() && mi.getIcon() != null) {
                    hasIcon = true;
                    break;
                }
            }
            helper.setForceShowIcon(hasIcon);
            PopupWindow.OnDismissListener dl = this.onDismissListener;
            helper.setOnDismissListener(dl);
            // The dismiss listener is handed to the helper and cleared here, so this popup's own
            // dismissal on the next line does not fire it; the helper reports it instead.
            this.onDismissListener = null;
            // Closing the menu calls back into onCloseMenu here, which dismisses the list and
            // tells the callback before the submenu opens.
            this.menu.close(false);
            Anchored fm = this.popup;
            // The submenu reuses this popup's offsets; e.g. with right gravity, an anchor 200 px
            // wide and offsets (0, 8), the helper is shown at (200, 8).
            int xOffset = fm.getHorizontalOffset();
            int yOffset = fm.getVerticalOffset();
            int g = this.dropDownGravity;
            // for right-aligned gravity the submenu opens from the anchor's right edge
            if ((Gravity.getAbsoluteGravity(g, this.anchor.getLayoutDirection()) & 7) == 5) {
                xOffset += this.anchor.getWidth();
            }
            // If the helper has no anchor, nothing opens and false is returned.
            if (!helper.tryShow(xOffset, yOffset)) {
                return false;
            }
            MenuPresenter.Callback cb2 = this.callback;
            if (cb2 != null) {
                cb2.onOpenSubMenu(subMenu);
            }
            return true;
        }
        return false;
    }

    @Override
    public final void addMenu(MenuBuilder menu) {
    }

    @Override
    public final void dismiss() {
        // Guarded by isShowing(), so a call after dismissal does nothing.
        if (this.isShowing()) {
            this.popup.dismiss();
        }
    }

    @Override
    public final void updateMenuView() {
        this.widthMeasured = false;
        MenuListAdapter adapter = this.adapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final ListView getListView() {
        return this.popup.getListView();
    }

    @Override
    public final boolean isShowing() {
        // Both conditions must hold: onDismiss() has not run and the popup window itself reports
        // showing.
        return !this.dismissed && this.popup.isShowing();
    }

    @Override
    public final void setCallback(MenuPresenter.Callback cb) {
        this.callback = cb;
    }

    @Override
    public final void setForceShowIcon(boolean forceShowIcon) {
        this.adapter.setForceShowIcon(forceShowIcon);
    }

    @Override
    public final void onDismiss() {
        // Marks the instance finished and closes the whole menu tree before removing the listeners
        // that show() attached.
        this.dismissed = true;
        this.menu.close(true);
        ViewTreeObserver vto = this.viewTreeObserver;
        if (vto != null) {
            // A dead observer cannot remove listeners, so a live one is fetched from the shown
            // anchor first.
            if (!vto.isAlive()) {
                this.viewTreeObserver = this.shownAnchor.getViewTreeObserver();
            }
            this.viewTreeObserver.removeGlobalOnLayoutListener(this.globalLayoutListener);
            this.viewTreeObserver = null;
        }
        this.shownAnchor.removeOnAttachStateChangeListener(this.attachStateListener);
        // The outer dismiss listener runs last; it is null here if a submenu has taken it over.
        PopupWindow.OnDismissListener listener = this.onDismissListener;
        if (listener != null) {
            listener.onDismiss();
        }
    }

    // closes the popup when the menu key is released
    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == 1 && keyCode == 82) {
            this.dismiss();
            return true;
        }
        return false;
    }

    @Override
    public final void setGravity(int gravity) {
        this.dropDownGravity = gravity;
    }

    @Override
    public final void setHorizontalOffset(int offset) {
        this.popup.setHorizontalOffset(offset);
    }

    @Override
    public final void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        this.onDismissListener = listener;
    }

    @Override
    public final void setShowTitle(boolean forceShowIcon) {
        // Whatever the field name suggests, this flag only decides whether show() adds the menu's
        // header title row.
        this.forceShowIcon = forceShowIcon;
    }

    @Override
    public final void setVerticalOffset(int offset) {
        Anchored p = this.popup;
        p.setVerticalOffset(offset);
    }

    @Override
    public final void setAnchorView(View anchor) {
        this.anchor = anchor;
    }

    @Override
    public final void show() {
        // A second call while the popup is showing is a no-op.
        if (this.isShowing()) {
            return;
        }
        // A dismissed instance and a missing anchor end in the same IllegalStateException, so an
        // anchor must be set before the first show.
        if (!this.dismissed) {
            View anchorView = this.anchor;
            if (anchorView != null) {
                this.shownAnchor = anchorView;
                Anchored m = this.popup;
                m.setOnDismissListener(this);
                m.setOnItemClickListener(this);
                m.setModal(true);
                View anchorView2 = this.shownAnchor;
                // The global layout listener is added only when no observer is held yet, which
                // keeps it from being registered twice.
                boolean observe = this.viewTreeObserver == null;
                this.viewTreeObserver = anchorView2.getViewTreeObserver();
                if (observe) {
                    this.viewTreeObserver.addOnGlobalLayoutListener(this.globalLayoutListener);
                }
                anchorView2.addOnAttachStateChangeListener(this.attachStateListener);
                m.setAnchorView(anchorView2);
                m.setDropDownGravity(this.dropDownGravity);
                // Width is measured once per content change and is limited by contentWidth.
                if (!this.widthMeasured) {
                    this.measuredWidth = MenuPopupBase.measureContentWidth(this.adapter, context, contentWidth);
                    this.widthMeasured = true;
                }
                int n = this.measuredWidth;
                m.setContentWidth(n);
                // Mode 2 is PopupWindow's INPUT_METHOD_NOT_NEEDED, so the list does not interact
                // with the soft keyboard.
                m.setInputMethodMode(2);
                Rect epicenterBounds = this.epicenterBounds;
                // Passes a new Rect, so later changes to epicenterBounds do not move the epicenter
                // of the shown popup.
                m.setEpicenterBounds(epicenterBounds != null ? new Rect(epicenterBounds) : null);
                m.show();
                FilterMapper m2 = this.popup;
                // The key listener and the optional header go on the list view obtained after this
                // first show(); the adapter is set and show() is called again afterwards.
                m2.getListView().setOnKeyListener(this);
                if (this.forceShowIcon) {
                    MenuBuilder menuBuilder = this.menu;
                    if (menuBuilder.getHeaderTitle() != null) {
                        ListView listView = m2.getListView();
                        // The header is added as a disabled, non-selectable row, and only when the
                        // menu has a header title.
                        View v = LayoutInflater.from(this.context).inflate(2131427346, listView, false);
                        FrameLayout frameLayout = (FrameLayout) v;
                        TextView title = (TextView) frameLayout.findViewById(android.R.id.title);
                        if (title != null) {
                            title.setText(menuBuilder.getHeaderTitle());
                        }
                        frameLayout.setEnabled(false);
                        listView.addHeaderView(frameLayout, null, false);
                    }
                }
                m2.setAdapter(this.adapter);
                m2.show();
            } else {
                throw new IllegalStateException("StandardMenuPopup cannot be used without an anchor");
            }
        } else {
            throw new IllegalStateException("StandardMenuPopup cannot be used without an anchor");
        }
    }

}
