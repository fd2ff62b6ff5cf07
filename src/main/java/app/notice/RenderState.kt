/*
 * One frame's scene, built by CursorModel.frameAt and drawn by CursorView.onDraw; a null ripple
 * radius, trail or label skips that element.
 */
package app.notice

data class RenderState(
    val cursorX: Float,
    val cursorY: Float,
    val headingRadians: Float,
    val placed: Boolean,
    val rippleRadiusPx: Float?,
    val rippleAlpha: Float,
    val trail: List<Point2>?,
    val trailDashPx: Float,
    val label: LabelLayout?,
)
