package app.list

import android.view.View

/**
 * Answers the bounds a list's visibility check measures children against: the parent's usable
 * span and each child's start and end, decorations and margins included.
 */
interface BoundsCallback {
    fun childAt(index: Int): View?
    fun parentStart(): Int
    fun parentEnd(): Int
    fun childStart(view: View): Int
    fun childEnd(view: View): Int
}
