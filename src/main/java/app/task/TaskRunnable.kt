package app.task

import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.menu.MenuBuilder
import app.delegate.MultiplexDelegate
import app.menu.PopupLevel

/**
 * Kind 2: the cascading menu's delayed hover action, posted by MultiplexDelegate when the pointer
 * rests on an item: the level opened after the hovered menu closes, and an enabled item with a
 * submenu opens it, keeping the menus above it open.
 */
class TaskRunnable(
    private val delegate: MultiplexDelegate,
    private val next: PopupLevel?,
    private val item: MenuItem,
    private val menu: MenuBuilder,
    private val kind: Int,
) : Runnable {
    override fun run() {
        next?.menu?.close(false)
        if (item.isEnabled && item.hasSubMenu()) {
            menu.performItemAction(item, Menu.FLAG_PERFORM_NO_CLOSE)
        }
    }
}
