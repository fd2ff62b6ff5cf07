package app.notice

import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Time-parameterised model of where the virtual cursor (and its presentational
 * events) are at any given clock instant. Entirely independent of Android;
 * [CursorView] just renders [frameAt] output.
 *
 * Mutable state is the resting position, the placed flag and the event trail.
 * Everything else is derived from the clock.
 */
class CursorModel(
    defaultX: Float,
    defaultY: Float,
    val layout: TimingConfig,
    val style: CursorStyle,
) {
    var defaultX: Float = defaultX
    var defaultY: Float = defaultY

    var placed = false
    val trail = ArrayList<AlertDisposition>(8)

    /** The single interior control point of a quadratic Bézier: the
     *  perpendicular midpoint bulge. */
    fun controlPoint(fromX: Float, fromY: Float, toX: Float, toY: Float): Point2 {
        val dx = toX - fromX
        val dy = toY - fromY
        val len = hypot(dx, dy)
        // Near-zero length would divide by zero below, so the plain midpoint is used.
        if (len < 0.001f) return Point2((fromX + toX) / 2f, (fromY + toY) / 2f)
        // Bulge is 18% of the distance, clamped; for example 200 px gives 36 px before clamping to
        // curveMin..curveMax.
        val bulge = (len * 0.18f).coerceIn(style.curveMin, style.curveMax)
        // (-dy, dx) / len is the unit normal to the travel direction, so the control point sits
        // that far off the chord midpoint.
        return Point2((fromX + toX) / 2f - dy / len * bulge, (fromY + toY) / 2f + dx / len * bulge)
    }

    /** When a timed event has finished (its animation + linger). */
    private fun endTime(event: AlertDisposition): Long = when (event) {
        is MoveEvent -> event.atMillis + 250L
        is TapEvent -> event.atMillis + event.moveMillis + 320L
        is SwipeEvent -> event.atMillis + event.durationMillis + 200L
        is LabelEvent -> event.atMillis + 1400L
        else -> event.atMillis
    }

    /**
     * True while any event's end time lies after now; CursorView keeps scheduling frames on this.
     */
    fun isBusyAt(now: Long): Boolean = trail.any { endTime(it) > now }

    /**
     * Resolve the full scene at [now]; safe to call every frame.
     */
    fun frameAt(now: Long): RenderState {
        // Latest event that drives the cursor (move or swipe), incl. finished.
        // On equal start times the later entry in the trail wins.
        var driver: AlertDisposition? = null
        for (event in trail) {
            if (event !is MoveEvent && event !is SwipeEvent) continue
            if (driver != null && event.atMillis < driver.atMillis) continue
            driver = event
        }
        val swipe = driver as? SwipeEvent
        val move = driver as? MoveEvent

        // Cursor position.
        var cursorX: Float
        var cursorY: Float
        // When the driver is a finished swipe, move is null, so the cursor returns to
        // defaultX/defaultY rather than staying at the swipe end.
        val swipeActive = swipe != null && now < endTime(swipe)
        when {
            swipeActive -> {
                // The clamp holds t at 1 during the 200 ms linger after the swipe duration.
                val t = ((now - swipe!!.atMillis).coerceIn(0L, swipe.durationMillis))
                    .toFloat() / swipe.durationMillis
                cursorX = swipe.fromX + (swipe.toX - swipe.fromX) * t
                cursorY = swipe.fromY + (swipe.toY - swipe.fromY) * t
            }
            move != null -> {
                val fx = move.fromX
                val fy = move.fromY
                val tx = move.toX
                val ty = move.toY
                // 250 ms is the move animation length, the same figure endTime uses for MoveEvent.
                val t = now - move.atMillis
                when {
                    t >= 250L -> { cursorX = tx; cursorY = ty }
                    t <= 0L -> { cursorX = fx; cursorY = fy }
                    else -> {
                        val p = t.toFloat() / 250f
                        val c = controlPoint(fx, fy, tx, ty)
                        val u = 1f - p
                        // Quadratic Bézier u²·from + 2up·c + p²·to; at p = 0.5 the cursor is
                        // halfway between the chord midpoint and c.
                        cursorX = u * u * fx + 2f * u * p * c.xCoord + p * p * tx
                        cursorY = u * u * fy + 2f * u * p * c.yCoord + p * p * ty
                    }
                }
            }
            else -> { cursorX = defaultX; cursorY = defaultY }
        }

        // Swipe trail polyline (latest still-living swipe).
        var trailPts: List<Point2>? = null
        // This picks the last swipe in trail order, not the one with the latest atMillis as the
        // driver search does.
        val liveSwipe = trail.filterIsInstance<SwipeEvent>().lastOrNull()
        if (liveSwipe != null && now < endTime(liveSwipe)) {
            val fx = liveSwipe.fromX
            val fy = liveSwipe.fromY
            val tx = liveSwipe.toX
            val ty = liveSwipe.toY
            // Gives 13 points (0..12 inclusive), evenly spaced along the straight swipe line.
            val pts = (0..SWIPE_TRAIL_SAMPLES).map {
                val p = it.toFloat() / SWIPE_TRAIL_SAMPLES
                Point2(fx + (tx - fx) * p, fy + (ty - fy) * p)
            }
            trailPts = pts
        }

        // Tap ripple (latest tap whose ripple is still playing).
        var ripple: Pair<Float, Float>? = null
        val latestTap = trail.filterIsInstance<TapEvent>().lastOrNull()
        if (latestTap != null) {
            val t = now - (latestTap.atMillis + latestTap.moveMillis)
            // The ripple starts once the tap's move finishes and lasts 320 ms, with radius going
            // from rippleFrom to rippleTo and alpha falling from 1 to 0.
            if (t in 0..320L) {
                val p = t.toFloat() / 320f
                val radius = style.rippleFrom + (style.rippleTo - style.rippleFrom) * p
                val alpha = 1f - p
                ripple = radius to alpha.coerceIn(0f, 1f)
            }
        }

        // Label (latest, fade-out after hold).
        var label: LabelLayout? = null
        val latestLabel = trail.filterIsInstance<LabelEvent>().lastOrNull()
        if (latestLabel != null) {
            val t = now - latestLabel.atMillis
            if (t in 0..1400L) {
                // Fully opaque for 1200 ms, then a linear fade over the last 200 ms; at t = 1300
                // alpha is 0.5.
                val alpha = if (t <= 1200L) 1f
                else 1f - (t - 1200L).toFloat() / 200f
                // The baseline sits half the cursor height plus labelGapPx above the anchor.
                val baseline = latestLabel.anchorY - style.height / 2f - layout.labelGapPx
                label = LabelLayout(latestLabel.text, latestLabel.anchorX, baseline, alpha.coerceIn(0f, 1f))
            }
        }

        // Heading: the direction the cursor points. Swipe wins; otherwise a moving
        // move event tangents along its Bézier; otherwise the resting default.
        val heading: Float = when {
            swipe != null && now < endTime(swipe) ->
                atan2(swipe.toY - swipe.fromY, swipe.toX - swipe.fromX)
            // This uses the move's 250 ms end time, so the heading returns to the default as soon
            // as the move lands.
            move != null && now < endTime(move) -> {
                // Tangent of the Bézier, up to a factor of 2 that atan2 ignores.
                val t = ((now - move.atMillis).coerceAtLeast(0L).toFloat() / 250f).coerceIn(0f, 1f)
                val c = controlPoint(move.fromX, move.fromY, move.toX, move.toY)
                val u = 1f - t
                val dx = u * (c.xCoord - move.fromX) + t * (move.toX - c.xCoord)
                val dy = u * (c.yCoord - move.fromY) + t * (move.toY - c.yCoord)
                // -2.3561945 is -3π/4 (-135°), used at rest and when the tangent is degenerate.
                if (hypot(dx, dy) > 0.001f) atan2(dy, dx) else -2.3561945f
            }
            else -> -2.3561945f
        }

        return RenderState(
            cursorX, cursorY, heading, placed,
            rippleRadiusPx = ripple?.first,
            rippleAlpha = ripple?.second ?: 0f,
            trail = trailPts,
            trailDashPx = if (trailPts != null) style.width / 2f else 0f,
            label = label,
        )
    }

    private companion object {
        private const val SWIPE_TRAIL_SAMPLES = 12
    }
}
