// Stand-in for one level of AppCompat's cascading menu popup (its CascadingMenuInfo, package-private
// in the library): the menu that the level shows.
package app.menu

import androidx.appcompat.view.menu.MenuBuilder

/** One open level of a [CascadingPopup], showing [menu]. */
class PopupLevel(val menu: MenuBuilder)
