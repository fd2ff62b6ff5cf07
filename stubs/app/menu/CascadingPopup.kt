// Stand-in for AppCompat's cascading menu popup (androidx.appcompat.view.menu.CascadingMenuPopup,
// package-private in the library): a menu shown as a stack of levels, each submenu opening beside
// the one it came from. Only the members that the hover listener reads.
package app.menu

import android.os.Handler
import android.os.Looper

/** The open [levels], first the root menu, and the [handler] that posts the opening of a level. */
class CascadingPopup(val handler: Handler = Handler(Looper.getMainLooper())) {
    val levels: MutableList<PopupLevel> = ArrayList()
}
