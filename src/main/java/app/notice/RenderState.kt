package app.notice

/**
 * Snapshot of one frame; a null field means that effect is not drawn.
 */
internal data class RenderState(
    val cursorX: Float,
    val cursorY: Float,
    val headingRadians: Float,
    val placed: Boolean,
    val rippleRadiusPx: Float?,
    val rippleAlpha: Float,
    val trail: List<NavPoint>?,
    val trailDashPx: Float,
    val label: LabelLayout?,
)
