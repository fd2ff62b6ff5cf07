package scrolling

/** Hears a scrolling view's progress and state changes. */
interface ScrollListener {

    /** The view scrolled to [offset] of [scrollRange], with [min] and its fading edge length. */
    fun onScrollProgress(scrollRange: Int, offset: Int, min: Int, fadingEdgeLength: Int)

    /** The scroll [state] changed; [active] tells whether it moves, over [start]..[end]. */
    fun onStateChanged(state: Int, active: Boolean, start: Int, end: Int)
}
