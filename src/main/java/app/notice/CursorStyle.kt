package app.notice

/** Sizes of the cursor in pixels: the arrow, its tap ripple and the bulge of its moves. */
class CursorStyle(
    @JvmField val width: Float,
    @JvmField val height: Float,
    @JvmField val rippleFrom: Float,
    @JvmField val rippleTo: Float,
    @JvmField val curveMin: Float,
    @JvmField val curveMax: Float,
)
