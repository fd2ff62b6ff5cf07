/*
 * Builds and drives a floating capsule view: a status dot, a clipped single-line title and up to
 * four buttons, all restyled from the shared CapsuleState by updateFromModel. updateFromModel
 * chooses the dot, the buttons and the title text from the model. A title change goes through
 * showText, which sizes the clip with applyTextWidth and measureTextWidth and may start a
 * scroll-and-fade chain of animators. Each chain captures the current generation, and
 * cancelAnimations bumps it, so onAnimationStep drops steps from stale chains. Attach, detach and
 * configuration hooks cancel and rebuild the title, and the touch overrides turn drags past touch
 * slop into dragHandler deltas instead of clicks.
 */
package app.notice

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowInsets
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bririlor.bririlor.R
import kotlin.math.ceil
import kotlin.math.hypot

/**
 * The callbacks are wired as follows: primaryCallback to close and to long press,
 * secondaryCallback to next and to a tap on the whole capsule while awaiting the user,
 * tertiaryCallback to the action button and quaternaryCallback to play. contextProvider must
 * return a Context, because updateFromModel casts its result.
 */
class NoticeView(
    context: Context,
    private val primaryCallback: ScreenSetupTask,
    private val secondaryCallback: ScreenSetupTask,
    private val tertiaryCallback: ScreenSetupTask,
    private val quaternaryCallback: ScreenSetupTask,
    private val dragHandler: (Float, Float) -> Unit,
    private val heightCallback: (Int) -> Unit,
    private val topInsetCallback: (Int) -> Unit,
    @JvmField internal val model: CapsuleState,
    private val contextProvider: ScreenSetupTask
) : LinearLayout(context) {
    companion object {
        @JvmField
        val BACKGROUND_COLOR = Color.argb(140, 31, 36, 48)

        @JvmField
        val DOT_COLOR = Color.parseColor("#E5484D")

        @JvmField
        val TEXT_COLOR = -0x262627

        @JvmField
        val HALO_COLOR = Color.parseColor("#33FFFFFF")

        // Steps of the title's animation chains, as their end listeners report them.
        const val STEP_START = 0
        const val STEP_REWIND = 1
        const val STEP_CLOSE = 2
        const val STEP_SHOW = 3
    }

    /**
     * Filled circle covering the 8dp dot frame. The pulse scales it, and updateFromModel shows it
     * for ordinals 0 and 2.
     */
    private val dotFill = View(context).apply {
        layoutParams = FrameLayout.LayoutParams(-1, -1)
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(DOT_COLOR)
        }
    }
    /**
     * A 6dp square turned 45 degrees so it sits as a diamond in the centre of the dot frame; shown
     * for ordinal 1.
     */
    private val dotSquare = View(context).apply {
        layoutParams = FrameLayout.LayoutParams(6f.dpToPx().toInt(), 6f.dpToPx().toInt(), Gravity.CENTER)
        rotation = 45f
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(DOT_COLOR)
        }
    }
    /**
     * Hollow circle with a 2dp stroke, shown for ordinals 3 and 4.
     */
    private val dotRing = View(context).apply {
        layoutParams = FrameLayout.LayoutParams(-1, -1)
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.TRANSPARENT)
            setStroke(2f.dpToPx().toInt(), DOT_COLOR)
        }
    }
    /**
     * Scales the filled dot between 1 and 1.15, taking 600 ms out and 600 ms back. It repeats
     * until updateFromModel or detach cancels it and resets the scale.
     */
    private val pulseAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 600
        repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.REVERSE
        interpolator = AccelerateDecelerateInterpolator()
        addUpdateListener {
            val t = it.animatedValue as Float
            dotFill.scaleX = 1f + 0.15f * t
            dotFill.scaleY = 1f + 0.15f * t
        }
    }
    /**
     * Clipping window for the title, sized by measureTextWidth. A title wider than this window is
     * cut at its edge, and showText can scroll it through the window by moving
     * titleText.translationX.
     */
    internal val textClip = FrameLayout(context).apply {
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            marginEnd = 4f.dpToPx().toInt()
        }
        clipChildren = true
    }
    /**
     * showText and restoreText switch its layout params between a fixed width, used for scrolling
     * or an exact fit, and MATCH_PARENT with an end ellipsis.
     */
    private val titleText = TextView(context).apply {
        setSingleLine(true)
        maxLines = 1
        setTextColor(TEXT_COLOR)
        textSize = 13f
        typeface = Typeface.DEFAULT
        includeFontPadding = false
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_VERTICAL
        )
    }
    /**
     * 44dp touch target around a 30dp halo holding a 10dp rounded-square icon. It is hidden while
     * the capsule is minimized.
     */
    private val closeButton = FrameLayout(context).apply {
        layoutParams = LinearLayout.LayoutParams(44f.dpToPx().toInt(), 44f.dpToPx().toInt())
        isClickable = true
        isFocusable = true
        setOnClickListener { primaryCallback.invoke() }
    }
    private val closeInner = FrameLayout(context).apply {
        layoutParams = FrameLayout.LayoutParams(30f.dpToPx().toInt(), 30f.dpToPx().toInt(), Gravity.CENTER)
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(HALO_COLOR)
        }
    }
    private val closeIcon = View(context).apply {
        layoutParams = FrameLayout.LayoutParams(10f.dpToPx().toInt(), 10f.dpToPx().toInt(), Gravity.CENTER)
        background = GradientDrawable().apply {
            cornerRadius = 2.5f.dpToPx()
            setColor(TEXT_COLOR)
        }
    }
    /**
     * Visible only while the model's keyHandle is AWAITING_USER.
     */
    private val nextButton = TextView(context).apply {
        layoutParams = LinearLayout.LayoutParams(44f.dpToPx().toInt(), 44f.dpToPx().toInt())
        gravity = Gravity.CENTER
        text = "›"
        setTextColor(TEXT_COLOR)
        textSize = 20f
        typeface = Typeface.DEFAULT_BOLD
        isClickable = true
        setOnClickListener {
            secondaryCallback.invoke()
        }
    }
    /**
     * Hidden while awaiting the user and during handoff.
     */
    private val actionButton = FrameLayout(context).apply {
        layoutParams = LinearLayout.LayoutParams(44f.dpToPx().toInt(), 44f.dpToPx().toInt())
        isClickable = true
        isFocusable = true
        setOnClickListener { tertiaryCallback.invoke() }
    }
    private val actionIcon = ImageView(context).apply {
        layoutParams = FrameLayout.LayoutParams(20f.dpToPx().toInt(), 20f.dpToPx().toInt(), Gravity.CENTER)
        setImageResource(R.drawable.ic_notice_action)
        setColorFilter(TEXT_COLOR)
    }
    /**
     * Visible only in the HANDOFF state.
     */
    private val playButton = TextView(context).apply {
        layoutParams = LinearLayout.LayoutParams(44f.dpToPx().toInt(), 44f.dpToPx().toInt())
        gravity = Gravity.CENTER
        text = "▶"
        setTextColor(TEXT_COLOR)
        textSize = 16f
        typeface = Typeface.DEFAULT_BOLD
        isClickable = true
        setOnClickListener {
            quaternaryCallback.invoke()
        }
    }
    /**
     * The shown code only clears this flag. While it is true during handoff, the capsule is not
     * minimized and the close button shows.
     */
    @JvmField internal var dismissed = false
    /**
     * Token for animation chains. A chain remembers the value it started with, and
     * cancelAnimations increments it so that older chains stop at their next step.
     */
    private var generation = 0
    /**
     * Text most recently chosen by updateFromModel. It can differ from shownText while a
     * transition is running or while the view is detached.
     */
    private var lastNotice: String? = null
    /**
     * Text the title actually displays; null means the title is empty.
     */
    private var shownText: String? = null
    /**
     * Animators of the current title transition. While this list is non-empty, updateFromModel
     * leaves the title as it is.
     */
    private val runningAnimators = ArrayList<ValueAnimator>()
    /**
     * Records the touch start point, the last point and whether a drag has begun; the system touch
     * slop decides when movement counts as a drag.
     */
    private val touchState = DragState(ViewConfiguration.get(context).scaledTouchSlop.toFloat())
    internal var widthAnimator: ValueAnimator? = null
    /**
     * Set on detach so the next attach rebuilds the title with restoreText.
     */
    private var needsRestore = false
    /**
     * Current clip width in pixels. The starting value of -1 means no width has been applied yet,
     * so the first applyTextWidth call does not animate.
     */
    internal var textWidth = -1
    /**
     * Caches the last accessibility state text, so setStateDescription runs only when that text
     * changes.
     */
    private var stateDescription: String? = null
    /**
     * Writes the width straight into textClip's LinearLayout params and requests a layout. Params
     * of any other type are left alone.
     */
    private fun setTextClipWidth(width: Int) {
        (textClip.layoutParams as? LinearLayout.LayoutParams)?.width = width
        requestLayout()
    }
    /**
     * Shows the text at full opacity, sizes the clip, then decides between three layouts: a
     * scrolling chain, an exact fit or an ellipsis. A scroll happens only when animators are
     * enabled and the text is wider than the clip.
     */
    fun showText(text: String) {
        shownText = text
        titleText.alpha = 1f
        titleText.translationX = 0f
        titleText.ellipsize = null
        titleText.text = text
        val textWidth = titleText.paint.measureText(text)
        val clipWidth = applyTextWidth(textWidth)
        val density = resources.displayMetrics.density
        val (scroll, duration) = if (ValueAnimator.areAnimatorsEnabled()) {
            val maxScroll = textWidth - clipWidth
            if (maxScroll <= 0f) {
                Plan(0f, 0L)
            } else {
                // Scrolls at 30dp per second. For example, at density 2 a 120px overflow gives 120
                // / 0.06 = 2000 ms; the result is raised to at least 1 ms.
                val computedDuration = (maxScroll / (density * 30f / 1000f)).toLong()
                Plan(maxScroll, if (computedDuration < 1L) 1L else computedDuration)
            }
        } else {
            Plan(0f, 0L)
        }
        val fullTextTarget = ceil(textWidth).toInt()
        val needsScroll = scroll > 0f && duration > 0L
        // A scrolling title gets its full text width so it can slide inside the clip. A title that
        // fits gets its exact width. Otherwise the width is null, which happens when the text is
        // too wide but animators are off, and the title fills the clip and is ellipsized.
        val targetWidth = if (needsScroll || fullTextTarget <= clipWidth) fullTextTarget else null
        if (targetWidth == null) {
            titleText.ellipsize = TextUtils.TruncateAt.END
            titleText.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_VERTICAL
            )
        } else {
            titleText.layoutParams = FrameLayout.LayoutParams(
                targetWidth,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL
            )
        }
        // Chain: wait 1 s, slide left by the overflow, hold for 1.2 s, fade out over 200 ms, then
        // fade in over 300 ms. Each listener is given the token, this view, the next item and a
        // step number.
        if (scroll > 0f && duration > 0L) {
            // The token is captured now, so any cancelAnimations call made later makes every step
            // of this chain stale.
            val animationToken = generation
            val translateAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                startDelay = 1_000L
                this.duration = duration
                interpolator = LinearInterpolator()
                addUpdateListener { titleText.translationX = -scroll * it.animatedValue as Float }
            }
            val holdAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                this.duration = 1_200
            }
            val restoreAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
                this.duration = 200
                addUpdateListener { titleText.alpha = it.animatedValue as Float }
                addListener(AnimResetListener(animationToken, this@NoticeView, 1))
            }
            val fadeInAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                this.duration = 300
                addUpdateListener { titleText.alpha = it.animatedValue as Float }
                addListener(AnimResetListener(animationToken, this@NoticeView, 0))
            }
            translateAnimator.addListener(AnimEndListener<ValueAnimator>(animationToken, this, holdAnimator, 0))
            holdAnimator.addListener(AnimEndListener<ValueAnimator>(animationToken, this, restoreAnimator, 1))
            restoreAnimator.addListener(
                AnimEndListener<ValueAnimator>(
                    animationToken,
                    this,
                    fadeInAnimator,
                    2
                )
            )
            runningAnimators.add(translateAnimator)
            translateAnimator.start()
            // Only the first animator is started here. The other three are tracked so that
            // cancelAnimations can stop them at any point in the chain.
            runningAnimators.addAll(listOf(holdAnimator, restoreAnimator, fadeInAnimator))
        }
    }
    /**
     * One step of the title's animations ended. A chain cancelled since it was built ([token] no
     * longer the current generation) goes no further.
     */
    internal fun onAnimationStep(token: Int, step: Int, next: Any?) {
        if (token != generation) return
        when (step) {
            // Starts the next animator of the chain.
            STEP_START -> (next as ValueAnimator).start()
            // Puts the scrolled title back at its start position.
            STEP_REWIND -> titleText.translationX = 0f
            // End of the chain. Clearing the list lets updateFromModel change the title again.
            STEP_CLOSE -> {
                runningAnimators.clear()
                titleText.alpha = 1f
            }
            else -> {
                // Follows the 75 ms fade-out started by updateFromModel; next carries the new
                // title. The list is cleared first so that the chain showText builds starts from
                // an empty list.
                runningAnimators.clear()
                showText(next as String)
            }
        }
    }

    /** The capsule was added to the screen again: a new display, so a handoff may be dismissed again. */
    fun onReattached() {
        // With the flag cleared, updateFromModel minimizes a handoff again and hides close.
        dismissed = false
        updateFromModel()
    }

    fun cancelAnimations() {
        // Makes every listener holding an older token ignore its step, including the end callbacks
        // that cancel() triggers.
        generation++
        val current = runningAnimators.toList()
        // The list is cleared before cancelling, and the loop runs over a copy, so a listener that
        // changes the list during cancel does not disturb the iteration.
        runningAnimators.clear()
        current.forEach { it.cancel() }
        // A cancel during a fade or a scroll leaves part-way values, so the title is put back to
        // opaque and unshifted.
        titleText.alpha = 1f
        titleText.translationX = 0f
    }
    /**
     * Uses the current display metrics. For example, at density 2.75 the value 44f becomes 121.0,
     * and callers truncate it with toInt.
     */
    fun Float.dpToPx(): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            this,
            resources.displayMetrics
        )
    }
    /**
     * Refreshes the labels, picks the title text, dot, accessibility state and button set from the
     * model, then starts a title transition unless one is already running. It runs from init, on
     * attach and on reattach.
     */
    fun updateFromModel() {
        // Labels are re-read on every call, so a change of locale or context takes effect at the
        // next update.
        val ctx = contextProvider.invoke() as Context
        closeButton.contentDescription = ctx.getString(R.string.notice_close)
        closeButton.tooltipText = ctx.getString(R.string.notice_close)
        nextButton.contentDescription = ctx.getString(R.string.notice_next)
        nextButton.tooltipText = ctx.getString(R.string.notice_next)
        actionButton.contentDescription = ctx.getString(R.string.notice_open_app)
        actionButton.tooltipText = ctx.getString(R.string.notice_open_app)
        playButton.contentDescription = ctx.getString(R.string.notice_resume)
        playButton.tooltipText = ctx.getString(R.string.notice_resume)
        val provider = model.keyHandle
        // Handoff text is resolved in this order: no owner gives no text; a user takeover gives
        // the use-app prompt; otherwise the owner's intent is used, falling back to a string
        // chosen by reason.
        val newText: String? = if (provider == DotState.HANDOFF) {
            val manualControl = model.owner
            if (manualControl == null) {
                null
            } else if (manualControl.userTakeover) {
                ctx.getString(R.string.notice_use_app)
            } else {
                manualControl.intent
                    ?: ctx.getString(
                        when (manualControl.reason) {
                            "login" -> R.string.notice_handoff_login
                            "payment" -> R.string.notice_handoff_payment
                            "verification" -> R.string.notice_handoff_verification
                            else -> R.string.notice_handoff_generic
                        }
                    )
            }
        } else {
            // In any other state, RECOVERING and AWAITING_USER take priority over the lock's
            // gesture mode when choosing a fixed label.
            val gestureMode = model.lock
            val state = model.keyHandle
            val defaultState = when {
                state == DotState.RECOVERING -> R.string.notice_active
                state == DotState.AWAITING_USER -> R.string.notice_standing_by
                gestureMode == GestureMode.READING_SCREEN -> R.string.notice_looking
                gestureMode == GestureMode.WAITING_FOR_MODEL -> R.string.notice_thinking
                else -> null
            }
            // branches follow DotState's declaration order
            defaultState?.let { ctx.getString(it) }
                ?: when (model.keyHandle.ordinal) {
                    2, 3 -> null
                    // For ordinal 4 the owner's intent is used unless the user has taken over, in
                    // which case no text shows.
                    4 -> model.owner?.takeIf { !it.userTakeover }?.intent
                    else -> model.config ?: model.primitiveSet
                }
        }
        // Any change in the requested text stops the current transition, so the runningAnimators
        // check below cannot block the new text.
        if (newText != lastNotice) {
            cancelAnimations()
        }
        val handoffStatic = model.keyHandle == DotState.HANDOFF
        // Leaving handoff clears dismissal, so the next handoff starts minimized again.
        if (!handoffStatic) {
            dismissed = false
        }
        // The dot is reset to its rest state and every shape is hidden before exactly one shape is
        // chosen.
        pulseAnimator.cancel()
        dotFill.alpha = 1f
        dotFill.scaleX = 1f
        dotFill.scaleY = 1f
        dotFill.visibility = View.GONE
        dotSquare.visibility = View.GONE
        dotRing.visibility = View.GONE
        when (model.keyHandle.ordinal) {
            0 -> {
                dotFill.visibility = View.VISIBLE
                if (ValueAnimator.areAnimatorsEnabled()) pulseAnimator.start()
            }

            1 -> dotSquare.visibility = View.VISIBLE
            2 -> dotFill.visibility = View.VISIBLE
            3 -> dotRing.visibility = View.VISIBLE
            4 -> dotRing.visibility = View.VISIBLE
            else -> throw NoWhenBranchMatchedException()
        }
        // setStateDescription exists from API 30, so on older releases the description stays null
        // and nothing is set.
        val description = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ctx.getString(
                when (model.keyHandle.ordinal) {
                    0 -> R.string.notice_state_idle
                    1 -> R.string.notice_state_handoff
                    2 -> R.string.notice_state_active
                    3 -> R.string.notice_state_awaiting_user
                    4 -> R.string.notice_state_awaiting_pin
                    else -> throw NoWhenBranchMatchedException()
                }
            )
        } else {
            null
        }
        if (description != stateDescription) {
            stateDescription = description
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                setStateDescription(description)
            }
        }
        val userStanding = model.keyHandle == DotState.AWAITING_USER
        // && binds tighter than ||. The capsule is minimized while awaiting the user, or during a
        // handoff that has not been dismissed.
        val minimized = userStanding || handoffStatic && !dismissed
        closeButton.visibility = if (minimized) View.GONE else View.VISIBLE
        nextButton.visibility = if (userStanding) View.VISIBLE else View.GONE
        actionButton.visibility = if (userStanding || handoffStatic) View.GONE else View.VISIBLE
        playButton.visibility = if (handoffStatic) View.VISIBLE else View.GONE
        // While awaiting the user, a tap anywhere on the capsule acts like the next button.
        if (userStanding) {
            setOnClickListener { secondaryCallback.invoke() }
        } else {
            setOnClickListener(null)
        }
        // This is reached only when newText equals lastNotice, because otherwise cancelAnimations
        // has emptied the list. A scroll or fade already running for the same text is left to
        // finish.
        if (runningAnimators.isNotEmpty()) {
            return
        }
        // Recorded only after the running check, so onAttachedToWindow can compare it against
        // shownText.
        lastNotice = newText
        if (newText == shownText) {
            return
        }
        val hadText = shownText != null
        // A null text empties the title and shrinks the clip to its minimum width.
        if (newText == null) {
            shownText = null
            titleText.text = ""
            applyTextWidth(0f)
            return
        }
        // With no previous text, or with animators off, there is nothing to fade out, so the text
        // is shown at once.
        if (!hadText || !ValueAnimator.areAnimatorsEnabled()) {
            showText(newText)
            return
        }
        // Fades the old title out over 75 ms. Its listener carries the new text with step 3, and
        // onAnimationStep then calls showText with it.
        val animationToken = generation
        val collapseAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = 75
            addUpdateListener { titleText.alpha = it.animatedValue as Float }
            addListener(AnimEndListener<String>(animationToken, this@NoticeView, newText, 3))
        }
        runningAnimators.add(collapseAnimator)
        collapseAnimator.start()
    }
    /**
     * Rebuilds the title without any animation, setting the clip width directly and always
     * ellipsizing. It is used after a detach and on configuration changes.
     */
    fun restoreText() {
        // lastNotice takes priority because it is the latest text requested, even if a transition
        // never got to show it.
        val text = lastNotice ?: shownText
        cancelAnimations()
        // The size is re-applied in sp, so that the measurement below uses the current font scale
        // and density.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        titleText.alpha = 1f
        titleText.translationX = 0f
        if (text == null) {
            shownText = null
            titleText.text = ""
            // The result is stored in textWidth, so a later applyTextWidth animates from this
            // width.
            textWidth = measureTextWidth(0f)
            setTextClipWidth(textWidth)
            return
        }
        shownText = text
        titleText.text = text
        val textWidth = titleText.paint.measureText(text)
        this.textWidth = measureTextWidth(textWidth)
        setTextClipWidth(this.textWidth)
        titleText.ellipsize = TextUtils.TruncateAt.END
        titleText.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER_VERTICAL
        )
        requestLayout()
    }
    /**
     * Clamps the width, stores it and applies it. When there was a previous width and animators
     * are enabled, it also animates from the old width to the new one over 150 ms. It returns the
     * clamped width.
     */
    fun applyTextWidth(textWidth: Float): Int {
        val target = measureTextWidth(textWidth)
        val previous = this.textWidth
        this.textWidth = target
        if (previous != target) {
            setTextClipWidth(target)
            if (previous >= 0 && ValueAnimator.areAnimatorsEnabled()) {
                val widthAnimation = ValueAnimator.ofInt(previous, target).apply {
                    duration = 150
                    addUpdateListener {
                        setTextClipWidth(it.animatedValue as Int)
                    }
                }
                widthAnimator = widthAnimation
                // The width animation is tracked so that cancelAnimations stops it together with
                // the title chain.
                runningAnimators.add(widthAnimation)
                widthAnimation.start()
            }
        }
        return target
    }

    /**
     * Limits the clip to the screen width minus 16dp margins on each side and 85dp reserved for
     * the other views, with a floor of 160dp minus that reserve. For example, at density 2 on a
     * 1080px screen: the cap is 1080 - 64 - 170 = 846, the floor is 150, so 100 becomes 150 and
     * 1000 becomes 846.
     */
    fun measureTextWidth(textWidth: Float): Int {
        val metrics = resources.displayMetrics
        val density = metrics.density
        val reserved = 85f * density
        val maxWidth = metrics.widthPixels.toFloat() - 16f * density * 2 - reserved
        val minWidth = density * 160f - reserved
        val target = if (textWidth > maxWidth) maxWidth else textWidth
        // A negative floor is raised to 0. The floor is applied after the cap, so on a very narrow
        // screen the floor wins.
        val boundedTarget = if (minWidth < 0f) 0f else minWidth
        return ceil(if (target < boundedTarget) boundedTarget else target)
            .toInt()
    }
    /**
     * Reports two values to the callbacks: the bottom space to reserve and the top inset. On API
     * 30 and above the insets are read ignoring visibility, so hidden bars still count.
     */
    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        val bottomInset = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            insets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars()).bottom
        } else {
            insets.stableInsetBottom
        }
        val gestureInset = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemGestures()).bottom
        } else {
            0
        }
        val minReservedHeight = (resources.displayMetrics.density * 88f).toInt()
        // The bottom insets and an 88dp minimum are each floored at 0 and then added. For example,
        // at density 3 a 48px navigation bar with no gesture inset gives 48 + 264 = 312.
        heightCallback.invoke(
            (if (bottomInset + gestureInset < 0) 0 else bottomInset + gestureInset) + (if (minReservedHeight < 0) 0 else minReservedHeight)
        )
        // Uses the larger of the status bar and the display cutout, so the capsule can clear
        // either one.
        val topInset = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            maxOf(
                insets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars()).top,
                insets.displayCutout?.safeInsetTop ?: 0
            )
        } else {
            insets.stableInsetTop
        }
        topInsetCallback.invoke(topInset)
        // The insets are returned unchanged, so child views still see them.
        return insets
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // After a detach the title is rebuilt from scratch.
        if (needsRestore) {
            needsRestore = false
            restoreText()
        } else {
            // A text chosen while no transition could run is shown now, if it differs from what
            // the title displays.
            val restoredText = lastNotice?.takeIf { it != shownText }
            if (restoredText != null) {
                cancelAnimations()
                showText(restoredText)
            }
        }
        updateFromModel()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Density, font scale or screen width may have changed, so the text is measured and laid
        // out again.
        restoreText()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the pulse and resets the dot scale so that nothing is left mid-pulse while the
        // view is off screen.
        pulseAnimator.cancel()
        dotFill.alpha = 1f
        dotFill.scaleX = 1f
        dotFill.scaleY = 1f
        cancelAnimations()
        needsRestore = true
    }

    /**
     * Watches gestures that start on a child button and takes them over once the finger moves past
     * touch slop, so a drag begun on a button moves the capsule instead of clicking it.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val rawX = event.rawX
                val rawY = event.rawY
                touchState.hasMoved = false
                touchState.startX = rawX
                touchState.startY = rawY
                touchState.lastX = rawX
                touchState.lastY = rawY
                // Returning false lets the child receive the down event and handle it as a press.
                false
            }

            MotionEvent.ACTION_MOVE -> {
                val rawX = event.rawX
                val rawY = event.rawY
                val slop = touchState.touchSlop
                if (touchState.hasMoved || hypot(
                        (rawX - touchState.startX).toDouble(),
                        (rawY - touchState.startY).toDouble()
                    ).toFloat() <= slop
                ) {
                    false
                } else {
                    // Marks the drag as started; onTouchEvent then sees hasMoved already true and
                    // sends deltas straight away.
                    touchState.hasMoved = true
                    // Stops the pending long press so a drag cannot also close the capsule.
                    cancelLongPress()
                    true
                }
            }

            else -> {
                false
            }
        }
    }

    @Suppress("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                val rawX = event.rawX
                val rawY = event.rawY
                val wasDragging = touchState.hasMoved
                if (!touchState.hasMoved) {
                    val slop = touchState.touchSlop
                    if (hypot((rawX - touchState.startX).toDouble(), (rawY - touchState.startY).toDouble()).toFloat() > slop) {
                        touchState.hasMoved = true
                    }
                }
                // Deltas are measured from the previous point, so dragHandler receives each step's
                // movement rather than the total distance.
                val step = if (!touchState.hasMoved) {
                    Step(false, false, 0f, 0f)
                } else {
                    val deltaX = rawX - touchState.lastX
                    val deltaY = rawY - touchState.lastY
                    touchState.lastX = rawX
                    touchState.lastY = rawY
                    Step(true, !wasDragging, deltaX, deltaY)
                }
                if (step.started) {
                    cancelLongPress()
                }
                // Before slop is passed, events go to the default handling so that pressed state,
                // clicks and long presses still work.
                if (!step.dragging) {
                    super.onTouchEvent(event)
                } else {
                    dragHandler.invoke(step.dx, step.dy)
                    true
                }
            }

            MotionEvent.ACTION_UP -> {
                // The end of a drag is consumed and the flag reset, so releasing after a drag does
                // not count as a tap.
                val wasDragging = touchState.hasMoved
                touchState.hasMoved = false
                if (wasDragging) {
                    true
                } else {
                    super.onTouchEvent(event)
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                // A cancel is handled like an up: a drag in progress is consumed and the flag
                // reset.
                val wasDragging = touchState.hasMoved
                touchState.hasMoved = false
                if (wasDragging) {
                    true
                } else {
                    super.onTouchEvent(event)
                }
            }

            else -> {
                super.onTouchEvent(event)
            }
        }
    }

    /**
     * Runs after every property above is built, since it comes last in the class body. This
     * matters because updateFromModel at the end touches all of the views.
     */
    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(14f.dpToPx().toInt(), 2f.dpToPx().toInt(), 7f.dpToPx().toInt(), 2f.dpToPx().toInt())
        minimumHeight = 48f.dpToPx().toInt()
        background = GradientDrawable().apply {
            cornerRadius = 24f.dpToPx()
            setColor(BACKGROUND_COLOR)
        }
        val dotFrame = FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(8f.dpToPx().toInt(), 8f.dpToPx().toInt()).apply {
                marginEnd = 8f.dpToPx().toInt()
            }
            addView(dotFill)
            addView(dotSquare)
            addView(dotRing)
        }
        addView(dotFrame)
        textClip.addView(titleText)
        addView(textClip)
        // The children are added from start to end as dot, title, action, close, play and next;
        // updateFromModel hides whichever of the buttons the state does not use.
        addView(actionButton.apply { addView(actionIcon) })
        closeInner.addView(closeIcon)
        closeButton.addView(closeInner)
        addView(closeButton)
        addView(playButton)
        addView(nextButton)
        isLongClickable = true
        // A long press gives haptic feedback and calls the same callback as the close button.
        setOnLongClickListener {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            primaryCallback.invoke()
            true
        }
        // A polite live region lets accessibility services announce content changes without
        // interrupting.
        accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        updateFromModel()
    }
}
