/*
 * Manages two system overlay windows through WindowManager: a full-screen, non-touchable cursor
 * view and a draggable capsule anchored at the bottom centre. attach adds both and undoes partial
 * work on failure, and detach removes them and resets per-session state. ensureCursorView and
 * reattachCapsule later re-add a single view while the overlay counts as attached. The offset and
 * inset fields feed capsuleLayoutParams, which dragging and inset changes re-apply at once. Timing
 * for hiding the cursor is shared through mainHandler, pendingHideTask and sessionStartStore,
 * which attach and detach both clear.
 */
package app.notice

import android.content.Context
import android.graphics.PixelFormat
import android.hardware.input.InputManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import app.dispatch.TaskRunnable
import app.support.HashUtils
import com.bririlor.bririlor.R

class PhoneOverlayWindow(
    @JvmField val context: Context,
    @JvmField val windowManager: WindowManager,
) {
    /**
     * Set by attach and ensureCursorView; detach and failed adds set it back to null.
     */
    @JvmField var cursorView: CursorView? = null
    /**
     * ensureCursorView re-adds this view in preference to building a new one; attach, detach and a
     * successful re-add clear it.
     */
    @JvmField var pendingCursorView: CursorView? = null
    @JvmField var capsuleView: NoticeView? = null
    /**
     * Keeps attach from adding the views twice and detach from removing views that were never
     * added.
     */
    var attached = false
    /**
     * Capsule height above the bottom edge in pixels; 0 means unset, so attach swaps in 88 dp, and
     * detach keeps it so a dragged position lasts into the next session.
     */
    var bottomOffset = 0
    var extraOffset = 0
    var xOffset = 0
    var bottomInset = 0
    /**
     * Read only by dragCapsule's upper bound.
     */
    var topInset = 0
    /**
     * While true, ensureCursorView returns null; detach clears it.
     */
    @JvmField var disabled = false
    // Hooks the capsule's buttons run; nothing happens until an owner sets them.
    @JvmField var onFirstFrame: () -> Unit = {}
    @JvmField var onCapsuleHidden: () -> Unit = {}
    @JvmField var onCursorHidden: () -> Unit = {}
    @JvmField var onIdle: () -> Unit = {}
    /**
     * Passed to each NoticeView; detach puts these same starting values back.
     */
    @JvmField val cursorState = CapsuleState().apply {
        this.keyHandle = DotState.WORKING
        this.lock = GestureMode.NONE
    }
    /**
     * Holds the first animation-end time of a session; attach and detach clear it so the 1.5 s
     * countdown starts over.
     */
    @JvmField val sessionStartStore = StartSlot()
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    // Replaced by the latest cursor hide task; only ever removed from the handler until then.
    @JvmField var pendingHideTask: Runnable = Runnable { }
    /**
     * value holds a capsule waiting to be re-added by reattachCapsule, and blocked stops that
     * re-add.
     */
    @JvmField val capsuleState = ViewSlot()
    /**
     * Built once, on the first cursor made, and reused by every CursorView after it.
     */
    val lazyInputSource = lazy(ScreenSetupTask(this, 0))

    /**
     * Truncates toward zero: 88 dp at density 2.75 gives 242 px.
     */
    fun dpToPx(dp: Float): Int {
        val density = context.resources.displayMetrics.density
        return (dp * density).toInt()
    }

    /**
     * Full-screen, non-focusable and non-touchable, so touches pass to the apps beneath; the alpha
     * follows the platform's maximum obscuring opacity for touch, which Android 12 and later apply
     * to pass-through overlays.
     */
    fun cursorLayoutParams(): WindowManager.LayoutParams {
        val obscuringOpacity = if (Build.VERSION.SDK_INT >= 31) {
            try {
                // Any error reading the value leaves null, which selects the 0.8 fallback below.
                context.getSystemService(InputManager::class.java)?.maximumObscuringOpacityForTouch
            } catch (t: Throwable) {
                HashUtils.logWarning(t, "obscuring opacity read failed: ", "keva-phone-overlay")
                null
            }
        } else {
            null
        }
        // Falls back to 0.8 unless the platform reports a usable opacity.
        val cursorAlpha = if (Build.VERSION.SDK_INT >= 31 && obscuringOpacity != null &&
            obscuringOpacity > 0.0f && obscuringOpacity <= 1.0f) {
            // A reported 0.0 or 1.5 fails the range check and gives 0.8.
            obscuringOpacity
        } else {
            0.8f
        }
        val flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        return WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            flags,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            alpha = cursorAlpha
            windowAnimations = R.style.PhoneOverlayAnimation
            // Clearing the fit-insets types and sides keeps system bars from shrinking the
            // MATCH_PARENT window.
            if (Build.VERSION.SDK_INT >= 30) {
                this.setFitInsetsTypes(0)
                this.setFitInsetsSides(0)
            }
            if (Build.VERSION.SDK_INT >= 28) {
                // Lets the cursor draw into the display cutout: ALWAYS from API 30, SHORT_EDGES on
                // 28 and 29.
                layoutInDisplayCutoutMode = if (Build.VERSION.SDK_INT >= 30) {
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                } else {
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
            }
        }
    }

    /**
     * WRAP_CONTENT with bottom-centre gravity makes x a shift from the centre and y a height above
     * the bottom; NOT_TOUCH_MODAL sends touches outside the capsule on to other windows.
     */
    fun capsuleLayoutParams(): WindowManager.LayoutParams {
        val flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        return WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            flags,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            windowAnimations = R.style.PhoneOverlayAnimation
            x = xOffset
            // Example: bottomOffset 242 and bottomInset 48 place the capsule 290 px above the
            // bottom.
            y = bottomOffset + bottomInset
        }
    }

    // Hides the cursor 1.5 s after the first animation end of the session.
    fun onCursorAnimationEnded(timestamp: Long) {
        val handler = mainHandler
        val startStore = sessionStartStore
        val cursor = cursorView
        // Without a cursor nothing is scheduled and no start time is recorded.
        if (cursor == null) return
        if (startStore.lastStartedAt == null) startStore.lastStartedAt = timestamp
        // Only the newest hide task stays queued, so the cursor hides once.
        handler.removeCallbacks(pendingHideTask)
        val task = TaskRunnable(this, 19)
        pendingHideTask = task
        val elapsed = SystemClock.uptimeMillis()
        // The delay counts from the first end, not this one: started 10 000 and now 10 400 gives 1
        // 100 ms; now 12 000 gives -500, clamped to 0.
        val started = startStore.lastStartedAt as Long?
        val delay = if (started != null) {
            1_500L - (elapsed - started)
        } else {
            1_500L
        }
        val clampedDelay = if (delay < 0L) 0L else delay
        handler.postDelayed(task, clampedDelay)
    }

    fun dragCapsule(dx: Float, dy: Float) {
        // Fractions of a pixel are truncated on each drag step.
        xOffset += dx.toInt()
        // Subtracted because y grows upward, so dragging down lowers the capsule. It stays below
        // the status bar.
        bottomOffset -= dy.toInt()
        // Example: height 2400, topInset 100, capsule 150, bottomInset 50 gives 2100. A capsule
        // not yet measured counts as 0, and a bound of 0 or less skips the cap.
        val highest = context.resources.displayMetrics.heightPixels - topInset - (capsuleView?.height ?: 0) - bottomInset
        if (highest > 0 && bottomOffset > highest) bottomOffset = highest
        // Applies the new position at once; without a capsule only the offsets change.
        capsuleView?.let { windowManager.updateViewLayout(it, capsuleLayoutParams()) }
    }

    fun applyCapsuleTopInset(inset: Int) {
        // Only stored; it takes effect at the next drag.
        topInset = inset
    }

    fun applyCapsuleBottomInset(inset: Int) {
        bottomInset = inset
        // Unlike the top inset, this moves the capsule straight away.
        capsuleView?.let { windowManager.updateViewLayout(it, capsuleLayoutParams()) }
    }

    /**
     * A failed read counts as no permission, so attach returns false.
     */
    fun hasOverlayPermission(): Boolean =
        try {
            Settings.canDrawOverlays(context)
        } catch (t: Throwable) {
            HashUtils.logWarning(t, "overlay permission read failed: ", TAG)
            false
        }

    // Adds the cursor and capsule windows; on failure removes whatever was added.
    fun attach(): Boolean {
        if (attached) return true
        if (!hasOverlayPermission()) {
            Log.i(TAG, "PU5A_OVERLAY_NO_PERMISSION")
            return false
        }
        // Both views are built before either is added, so a failure while building them leaves no
        // window behind.
        val cursor = CursorView(context, lazyInputSource.value as CursorModel, ::onCursorAnimationEnded)
        val capsule = NoticeView(
            context,
            ScreenSetupTask(this, 1),
            ScreenSetupTask(this, 2),
            ScreenSetupTask(this, 3),
            ScreenSetupTask(this, 4),
            ::dragCapsule,
            ::applyCapsuleBottomInset,
            ::applyCapsuleTopInset,
            cursorState,
            ScreenSetupTask(this, 5),
        )
        // Records views in the order they were added so the catch removes exactly those, in
        // reverse.
        val added = ArrayList<View>(2)
        try {
            cursorView = cursor
            capsuleView = capsule
            // Drops a capsule parked by an earlier session so reattachCapsule cannot re-add it.
            capsuleState.value = null
            capsuleState.blocked = false
            pendingCursorView = null
            // Cancels a hide task still pending from an earlier session.
            mainHandler.removeCallbacks(pendingHideTask)
            sessionStartStore.lastStartedAt = null
            windowManager.addView(cursor, cursorLayoutParams())
            added.add(cursor)
            val defaultOffset = dpToPx(88.0f)
            // Only the unset value 0 is replaced: 88 dp becomes 242 px at density 2.75, while an
            // offset kept from an earlier drag stays.
            val offset = if (bottomOffset == 0) defaultOffset.coerceAtLeast(0) else bottomOffset
            if (offset != bottomOffset) {
                bottomOffset = offset
            }
            // Added second; if this throws, the catch removes the cursor added above.
            windowManager.addView(capsule, capsuleLayoutParams())
            added.add(capsule)
            attached = true
            Log.i(TAG, "PU5A_OVERLAY_ATTACHED")
            return true
        } catch (t: Throwable) {
            Log.w(TAG, "PU5A_OVERLAY_ATTACH_FAILED_" + t.javaClass.simpleName)
            for (index in added.size - 1 downTo 0) {
                // Each removal is wrapped so one failure does not stop the rest.
                runCatching { windowManager.removeView(added[index]) }
            }
            added.clear()
            // Clears the references so the next attach builds new views.
            cursorView = null
            pendingCursorView = null
            capsuleView = null
            mainHandler.removeCallbacks(pendingHideTask)
            sessionStartStore.lastStartedAt = null
            attached = false
            return false
        }
    }

    fun detach() {
        val slot = capsuleState
        // Cleared even when nothing is attached.
        slot.blocked = false
        if (attached) {
            // Removal errors are ignored so the reset below always runs.
            runCatching { cursorView?.let { windowManager.removeView(it) } }
            runCatching { capsuleView?.let { windowManager.removeView(it) } }
            cursorView = null
            pendingCursorView = null
            capsuleView = null
            slot.value = null
            slot.blocked = false
            mainHandler.removeCallbacks(pendingHideTask)
            sessionStartStore.lastStartedAt = null
            // Restores cursorState to the values it had at construction.
            cursorState.keyHandle = DotState.WORKING
            cursorState.config = null
            cursorState.primitiveSet = null
            cursorState.lock = GestureMode.NONE
            cursorState.owner = null
            // xOffset and bottomInset reset, but bottomOffset and topInset survive into the next
            // attach.
            xOffset = 0
            bottomInset = 0
            disabled = false
            attached = false
            Log.i(TAG, "PU5A_OVERLAY_DETACHED")
        }
    }

    /**
     * Returns the live cursor, or re-adds the pending or a new one while attached and not
     * disabled; otherwise null.
     */
    fun ensureCursorView(): CursorView? {
        if (!disabled) {
            cursorView?.let { return it }
            if (attached) {
                val view = pendingCursorView
                    ?: CursorView(context, lazyInputSource.value as CursorModel, ::onCursorAnimationEnded)
                cursorView = view
                val result = runCatching { windowManager.addView(view, cursorLayoutParams()) }
                if (result.isFailure) {
                    // pendingCursorView is kept on failure, so the next call tries the same view
                    // again.
                    cursorView = null
                    Log.w(TAG, "PU5A_OVERLAY_CURSOR_READD_FAILED")
                    return null
                }
                pendingCursorView = null
                Log.i(TAG, "PU5A_OVERLAY_CURSOR_READDED")
                return view
            }
        }
        return null
    }

    fun reattachCapsule() {
        val slot = capsuleState
        // Nothing to do when no capsule is parked in the slot.
        val capsule = slot.value as NoticeView? ?: return
        if (!slot.blocked) {
            try {
                capsuleView = capsule
                windowManager.addView(capsule, capsuleLayoutParams())
            } catch (t: Throwable) {
                capsuleView = null
                Log.w(TAG, "PU5B_OVERLAY_CAPSULE_READD_FAILED")
                return
            }
            // The slot is cleared only after a successful add, so a failed add leaves the capsule
            // for a later call.
            slot.value = null
            capsule.onReattached()
            return
        }
        // While blocked, the parked capsule stays in the slot and no view is added.
        capsuleView = null
        Log.w(TAG, "PU5B_OVERLAY_CAPSULE_READD_FAILED")
    }

    private companion object {
        private const val TAG = "keva-phone-overlay"
    }
}
