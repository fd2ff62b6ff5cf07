package app.list

import android.graphics.Rect
import android.view.ViewGroup

/**
 * Layout parameters of a list child: its margins, plus the insets its item decorations add on
 * each side.
 */
open class ListLayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    val decorInsets = Rect()
}
