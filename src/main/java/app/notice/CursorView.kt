package app.notice

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws the virtual cursor + presentational events from a [CursorModel] at the
 * current clock instant. It renders one frame and then only re-runs on
 * `postOnAnimation` while an event is in flight; once the trail has ended it
 * stops scheduling frames.
 */
class CursorView(
    context: Context,
    val model: CursorModel,
    val onFrame: (Long) -> Unit,
) : View(context) {

    /**
     * True while a postOnAnimation callback is queued; it is reset on detach.
     */
    var attached = false

    private val density = resources.displayMetrics.density
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ACCENT_COLOR
    }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = WHITE_COLOR
        strokeWidth = 1.5f * density
        strokeJoin = Paint.Join.ROUND
    }
    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = STROKE_COLOR
        strokeWidth = 2f * density
    }
    private val trailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = TRAIL_COLOR
        strokeWidth = 3f * density
        strokeCap = Paint.Cap.ROUND
    }
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = LABEL_BACKGROUND_COLOR
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = LABEL_TEXT_COLOR
        textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics,
        )
        typeface = Typeface.DEFAULT
    }

    private val arrowPath = Path()
    private val trailPath = Path()

    /** Schedule a redraw on the next vsync. Idempotent while one is pending; the
     *  chain stops itself once [CursorModel.isBusyAt] is false. */
    fun scheduleFrame() {
        // Prevents a second callback from being queued while one is pending.
        if (attached) return
        attached = true
        postOnAnimation {
            // Cleared before invalidate so that the scheduleFrame call below can post again.
            attached = false
            invalidate()
            val now = SystemClock.uptimeMillis()
            // Once nothing is busy, onFrame gets the end time once instead of another frame being
            // scheduled.
            if (model.isBusyAt(now)) scheduleFrame() else onFrame(now)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val now = SystemClock.uptimeMillis()
        // Restarts the frame chain after attach, or reports an idle model straight away.
        if (model.isBusyAt(now)) scheduleFrame() else onFrame(now)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Reset so scheduleFrame is not blocked after a later reattach.
        attached = false
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val now = SystemClock.uptimeMillis()
        val frame = model.frameAt(now)
        val x = frame.cursorX
        val y = frame.cursorY

        // 1. Swipe trail beneath everything.
        frame.trail?.let { pts ->
            if (pts.size >= 2) {
                trailPath.reset()
                trailPath.moveTo(pts[0].xCoord, pts[0].yCoord)
                for (i in 1 until pts.size) trailPath.lineTo(pts[i].xCoord, pts[i].yCoord)
                // The dash is trailDashPx on and 70% of that off, each at least 1 px so both
                // intervals stay positive; a width of 24 gives 12 on and 8.4 off.
                trailPaint.pathEffect = DashPathEffect(
                    floatArrayOf(
                        frame.trailDashPx.coerceAtLeast(1f),
                        (frame.trailDashPx * 0.7f).coerceAtLeast(1f),
                    ), 0f,
                )
                canvas.drawPath(trailPath, trailPaint)
                // Cleared so the shared paint carries no dash into later draws.
                trailPaint.pathEffect = null
            }
        }

        // 2. Cursor arrow, rotated to [RenderState.headingRadians].
        if (frame.placed) {
            val w = model.style.width
            val h = model.style.height
            // Local arrow shape with its pivot at (0,0), which lands on the cursor position.
            val local = floatArrayOf(
                0f, 0f,                 // pivot
                -w / 2f, h,
                0f, 0.72f * h,          // notch
                w / 2f, h,
            )
            val rot = frame.headingRadians + (PI.toFloat() / 2f) // local shape extends along +y, so +90°
            val cos = cos(rot)
            val sin = sin(rot)
            val out = FloatArray(local.size)
            var i = 0
            while (i < local.size) {
                // Rotates each (x, y) pair by rot, then translates it to the cursor position.
                out[i] = x + cos * local[i] - sin * local[i + 1]
                out[i + 1] = y + sin * local[i] + cos * local[i + 1]
                i += 2
            }
            arrowPath.reset()
            arrowPath.moveTo(out[0], out[1])
            var j = 2
            while (j < out.size) { arrowPath.lineTo(out[j], out[j + 1]); j += 2 }
            arrowPath.close()
            // Fill first, then the white stroke on top so the edge stays visible.
            canvas.drawPath(arrowPath, fillPaint)
            canvas.drawPath(arrowPath, strokePaint)
        }

        // 3. Tap ripple above the cursor.
        val rippleRadius = frame.rippleRadiusPx
        if (rippleRadius != null) {
            // Paint alpha runs 0..255, so a rippleAlpha of 0.5 becomes 127.
            outlinePaint.alpha = (frame.rippleAlpha * 255f).toInt().coerceIn(0, 255)
            canvas.drawCircle(x, y, rippleRadius, outlinePaint)
        }

        // 4. Label callout above the cursor (real text measured at draw time so
        // the backdrop is a true pill, not an estimate).
        val label = frame.label ?: return
        val alpha = (label.alpha * 255f).toInt().coerceIn(0, 255)
        val hPad = 8f * density
        val vPad = 4f * density
        val fm = textPaint.fontMetrics
        // Ellipsize the text so the box fits between the screen edges.
        fun fit(text: String): String {
            val maxWidth = (width.toFloat() - 2f * hPad - 2f * hPad)
                .coerceAtLeast(0f)
            // With no room at all, the label box is drawn with empty text.
            if (maxWidth <= 0f) return ""
            if (textPaint.measureText(text) <= maxWidth) return text
            var low = 0
            var high = text.length
            // Binary search for the longest prefix that fits with "…" appended; mid rounds up, so
            // low = mid always makes progress.
            while (low < high) {
                val mid = (low + high + 1) / 2
                val candidate = text.take(mid) + "…"
                if (textPaint.measureText(candidate) <= maxWidth) low = mid else high = mid - 1
            }
            // If even one character plus the ellipsis is too wide, only the ellipsis is shown.
            return if (low == 0) "…" else text.take(low) + "…"
        }
        val displayText = fit(label.text)
        val textWidth = textPaint.measureText(displayText)
        val textHeight = fm.descent - fm.ascent
        val boxWidth = textWidth + 2f * hPad
        val boxHeight = textHeight + 2f * vPad
        // Clamp horizontally to the screen, and push below the cursor if the
        // box would clip off the top.
        val maxLeft = (width.toFloat() - hPad - boxWidth).coerceAtLeast(hPad)
        val left = (label.centerX - boxWidth / 2f).coerceIn(hPad, maxLeft)
        var top = label.baselineY - boxHeight
        // The box then hangs below the baseline instead of above it.
        if (top < hPad) top = label.baselineY
        top = top.coerceIn(
            hPad,
            (height.toFloat() - hPad - boxHeight).coerceAtLeast(hPad),
        )

        // The paints are shared across frames, so their alpha is set on every label frame.
        shadowPaint.alpha = alpha
        textPaint.alpha = alpha
        canvas.drawRoundRect(left, top, left + boxWidth, top + boxHeight, vPad, vPad, shadowPaint)
        // fm.ascent is negative, so the baseline lands vPad plus the ascent height below the box
        // top.
        canvas.drawText(displayText, left + hPad, top + vPad - fm.ascent, textPaint)
    }

    private companion object {
        private val ACCENT_COLOR = Color.parseColor("#3F6BB0")
        private val WHITE_COLOR = Color.WHITE
        private val STROKE_COLOR = Color.parseColor("#3F6BB0")
        private val TRAIL_COLOR = Color.parseColor("#803F6BB0") // accent 50%
        private val LABEL_BACKGROUND_COLOR = Color.parseColor("#CC1F2430") // dark 80%
        private val LABEL_TEXT_COLOR = Color.WHITE
    }
}
